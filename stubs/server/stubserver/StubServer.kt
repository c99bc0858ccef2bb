// Stand-in for the Meridian subscription service behind https://sub.app-host.example, used by tests and the start.
package stubserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONObject

/** One paired device and the account it sees. Tests may change any field; the next request shows it. */
class Device(val token: String, label: String, config: String) {
    @Volatile var label: String = label
    @Volatile var status: String = "active"
    @Volatile var running: Boolean = true
    @Volatile var planTitle: String = "PRO"
    @Volatile var mbit: Int? = 100
    @Volatile var usedBytes: Long = 0L
    @Volatile var limitBytes: Long? = 500L * 1024 * 1024 * 1024
    @Volatile var throttleMbit: Int = 2
    @Volatile var expiresAt: String? = isoIn(30)
    @Volatile var periodEndsAt: String? = isoIn(30)
    @Volatile var revoked: Boolean = false
    /** The tunnel config served at .conf; the status hash follows it. */
    @Volatile var config: String = config
    @Volatile var adBlocking: Boolean = false
    @Volatile var youtubeMode: String = "ru"
    /** Status reads left that still show the last change as pending. */
    @Volatile var adBlockingPendingReads: Int = 0
    @Volatile var youtubePendingReads: Int = 0
    @Volatile var connectedAt: Instant? = null

    val configSha256: String get() = sha256Hex(config.toByteArray(Charsets.UTF_8))
}

class StubServer {
    private class Pairing(val code: String, val name: String, val expiresAt: Long) { var token: String? = null }
    private class Release(val version: String, val build: Int, val fileName: String, val content: ByteArray, val sha256: String)

    private val lock = Any()
    private val devices = LinkedHashMap<String, Device>()
    private val pairings = HashMap<String, Pairing>()
    private val log = ArrayList<String>()
    private var release: Release? = null
    private var failStatus = 0
    private var addressCounter = 1
    private val executor: ExecutorService = Executors.newCachedThreadPool { r -> Thread(r, "stub-server").apply { isDaemon = true } }
    private val http: HttpServer = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    val baseUrl: String

    /** The X-Meridian-App header of the last .conf request (null when it was absent). */
    @Volatile var lastConfAppHeader: String? = null
        private set

    init {
        http.executor = executor
        http.createContext("/") { exchange ->
            try { handle(exchange) } finally { exchange.close() }
        }
        http.start()
        baseUrl = "http://127.0.0.1:${http.address.port}"
    }

    fun stop() {
        http.stop(0)
        executor.shutdownNow()
    }

    fun addDevice(label: String): Device = synchronized(lock) {
        val device = Device(newToken(), label, defaultConfig(++addressCounter))
        devices[device.token] = device
        device
    }

    fun devices(): List<Device> = synchronized(lock) { devices.values.toList() }

    /** What opening the bot link does: creates the device for a pending pairing; null for an unknown or expired code. */
    fun confirmPairing(code: String): Device? = synchronized(lock) {
        val pairing = livePairing(code) ?: return null
        pairing.token?.let { return devices[it] }
        val device = addDevice(pairing.name)
        pairing.token = device.token
        device
    }

    fun publishRelease(version: String, build: Int, content: ByteArray, sha256: String = sha256Hex(content)) {
        synchronized(lock) { release = Release(version, build, "meridian-$version.apk", content.copyOf(), sha256) }
    }

    /** The next request, to any route, is answered with [status] and an empty body. */
    fun failNext(status: Int) = synchronized(lock) { failStatus = status }

    /** "METHOD path" of every request received, in order. */
    fun requests(): List<String> = synchronized(lock) { log.toList() }

    fun clearRequests() = synchronized(lock) { log.clear() }

    // ---- HTTP ----

    private class Reply(val status: Int, val type: String? = null, val body: ByteArray? = null)

    private fun handle(exchange: HttpExchange) {
        val method = exchange.requestMethod.uppercase()
        val path = exchange.requestURI.rawPath
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        val reply = synchronized(lock) {
            log.add("$method $path")
            if (failStatus != 0) {
                Reply(failStatus).also { failStatus = 0 }
            } else {
                if (path.endsWith(".conf")) lastConfAppHeader = exchange.requestHeaders.getFirst("X-Meridian-App")
                try {
                    route(method, path, body)
                } catch (e: BadRequest) {
                    Reply(400)
                } catch (e: Exception) {
                    Reply(500, "text/plain; charset=utf-8", e.toString().toByteArray(Charsets.UTF_8))
                }
            }
        }
        if (reply.type != null) exchange.responseHeaders.set("Content-Type", reply.type)
        val bytes = reply.body
        if (bytes == null || bytes.isEmpty()) {
            exchange.sendResponseHeaders(reply.status, -1)
        } else {
            exchange.sendResponseHeaders(reply.status, bytes.size.toLong())
            exchange.responseBody.write(bytes)
        }
    }

    private fun route(method: String, path: String, body: String): Reply {
        when {
            path == "/app/pair" && method == "POST" -> {
                val name = jsonValue(body, "name") ?: throw BadRequest()
                var code: String
                do code = randomCode() while (pairings.containsKey(code))
                pairings[code] = Pairing(code, name, System.currentTimeMillis() + PAIRING_SECONDS * 1000L)
                return json(mapOf("code" to code, "bot_url" to "$baseUrl/bot/pair/$code", "expires_in" to PAIRING_SECONDS))
            }
            path.startsWith("/app/pair/") && method == "GET" -> {
                val pairing = livePairing(path.removePrefix("/app/pair/")) ?: return NOT_FOUND
                val token = pairing.token
                return json(mapOf("status" to if (token == null) "pending" else "ready", "token" to token))
            }
            path.startsWith("/bot/pair/") && method == "GET" -> {
                val device = confirmPairing(path.removePrefix("/bot/pair/")) ?: return NOT_FOUND
                return text("Устройство «${device.label}» подключено. Вернитесь в приложение Meridian.\n")
            }
            path == "/app/android/latest.json" && method == "GET" -> {
                val r = release ?: return NOT_FOUND
                return json(mapOf("version" to r.version, "build" to r.build, "url" to "$baseUrl/app/android/${r.fileName}", "sha256" to r.sha256))
            }
            path.startsWith("/app/android/") && method == "GET" -> {
                val r = release ?: return NOT_FOUND
                if (path.removePrefix("/app/android/") != r.fileName) return NOT_FOUND
                return Reply(200, "application/vnd.android.package-archive", r.content)
            }
            path.startsWith("/s/") -> return deviceRoute(method, path.removePrefix("/s/"), body)
        }
        return NOT_FOUND
    }

    private fun deviceRoute(method: String, rest: String, body: String): Reply {
        val slash = rest.indexOf('/')
        if (slash < 0) {
            if (method != "GET") return NOT_FOUND
            return when {
                rest.endsWith(".json") -> devices[rest.removeSuffix(".json")]?.let { json(status(it)) } ?: NOT_FOUND
                rest.endsWith(".conf") -> devices[rest.removeSuffix(".conf")]?.let { text(it.config) } ?: NOT_FOUND
                else -> NOT_FOUND
            }
        }
        val device = devices[rest.substring(0, slash)] ?: return NOT_FOUND
        when (method to rest.substring(slash + 1)) {
            "POST" to "app-connected" -> { device.connectedAt = Instant.now(); return Reply(204) }
            "POST" to "app-release" -> return Reply(204)
            "PUT" to "ad-blocking" -> {
                device.adBlocking = when (jsonValue(body, "enabled")) { "true" -> true; "false" -> false; else -> throw BadRequest() }
                device.adBlockingPendingReads = 1
                return json(emptyMap<String, Any?>())
            }
            "PUT" to "youtube" -> {
                val mode = jsonValue(body, "mode")?.takeIf { it == "ru" || it == "foreign" } ?: throw BadRequest()
                device.youtubeMode = mode
                device.youtubePendingReads = 1
                return json(emptyMap<String, Any?>())
            }
        }
        return NOT_FOUND
    }

    /** Builds the status document; a pending change is shown once as pending, then as applied. */
    private fun status(d: Device): Map<String, Any?> {
        val adPending = d.adBlockingPendingReads > 0
        val ytPending = d.youtubePendingReads > 0
        if (adPending) d.adBlockingPendingReads--
        if (ytPending) d.youtubePendingReads--
        val limit = d.limitBytes
        return mapOf(
            "status" to d.status, "running" to d.running,
            "expires_at" to d.expiresAt, "period_ends_at" to d.periodEndsAt,
            "plan" to mapOf("title" to d.planTitle, "mbit" to d.mbit),
            "traffic" to mapOf("used" to d.usedBytes, "limit" to limit,
                "exhausted" to (limit != null && d.usedBytes >= limit), "throttle_mbit" to d.throttleMbit),
            "device" to mapOf("label" to d.label, "revoked" to d.revoked),
            "config" to mapOf("sha256" to d.configSha256),
            "links" to mapOf("me" to "$baseUrl/me/${d.token}", "bot" to "$baseUrl/bot"),
            "ad_blocking" to mapOf("supported" to true, "enabled" to d.adBlocking, "applied" to !adPending, "pending" to adPending),
            "youtube" to mapOf("mode" to d.youtubeMode, "supported" to true, "applied" to !ytPending, "pending" to ytPending),
        )
    }

    private fun livePairing(code: String): Pairing? {
        val pairing = pairings[code] ?: return null
        if (pairing.token == null && System.currentTimeMillis() > pairing.expiresAt) {
            pairings.remove(code)
            return null
        }
        return pairing
    }

    private fun defaultConfig(n: Int): String {
        val host = "${n / 256 % 256}.${n % 256}"
        return "[Interface]\nPrivateKey = ${randomKey()}\nAddress = 10.66.$host/32, fd00::${Integer.toHexString(n)}/128\n" +
            "DNS = 10.66.0.1\nMTU = 1380\n\n[Peer]\nPublicKey = ${randomKey()}\nAllowedIPs = 0.0.0.0/0, ::/0\n" +
            "Endpoint = 127.0.0.1:51820\n"
    }

    private class BadRequest : Exception()

    companion object {
        const val PAIRING_SECONDS = 600
        private const val CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        private val random = SecureRandom()
        private val NOT_FOUND = Reply(404)

        private fun randomBytes(n: Int) = ByteArray(n).also { random.nextBytes(it) }
        private fun newToken(): String = Base64.getUrlEncoder().withoutPadding().encodeToString(randomBytes(32))
        private fun randomKey(): String = Base64.getEncoder().encodeToString(randomBytes(32))
        private fun randomCode(): String = String(CharArray(6) { CODE_CHARS[random.nextInt(CODE_CHARS.length)] })

        private fun json(value: Map<String, Any?>) =
            Reply(200, "application/json; charset=utf-8", JSONObject(value).toString().toByteArray(Charsets.UTF_8))
        private fun text(value: String) = Reply(200, "text/plain; charset=utf-8", value.toByteArray(Charsets.UTF_8))

        /** A top-level value of the JSON object [body] as text, or null when it is absent or not JSON. */
        private fun jsonValue(body: String, key: String): String? =
            runCatching { JSONObject(body).opt(key) }.getOrNull()?.takeIf { it != JSONObject.NULL }?.toString()
    }
}

internal fun sha256Hex(bytes: ByteArray): String =
    MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

private fun isoIn(days: Long): String =
    OffsetDateTime.now(ZoneOffset.UTC).truncatedTo(ChronoUnit.SECONDS).plusDays(days)
        .format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxxx"))
