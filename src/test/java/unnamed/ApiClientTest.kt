package unnamed

import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubserver.StubServer
import java.io.File
import java.io.IOException
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class ApiClientTest {
    private lateinit var server: StubServer
    private val api = ApiClient.DEFAULT
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun start() {
        server = StubServer()
        System.setProperty("meridian.api", server.baseUrl)
    }

    @After
    fun stop() = server.stop()

    private fun <T> call(block: suspend () -> T): T = runBlocking { block() }

    @Test
    fun pairingBecomesReadyOnceTheBotLinkIsOpened() {
        val pairing = call { api.createPairing("Pixel 9") }
        assertEquals(server.baseUrl + "/bot/pair/" + pairing.code, pairing.botUrl)
        assertNull(call { api.pairDevice(pairing.code) })
        URL(pairing.botUrl).readText()
        val token = call { api.pairDevice(pairing.code) }!!
        assertEquals("Pixel 9", server.device(token.token)!!.label)
    }

    @Test
    fun accountStatusIsParsed() {
        val device = server.addDevice("Pixel 9").apply {
            planTitle = "PRO"; mbit = null; usedBytes = 156793124173; limitBytes = 536870912000
            expiresAt = "2026-12-15T23:59:59+00:00"; periodEndsAt = null
        }
        val status = call { api.fetchConfigJson(PairingToken(device.token)) }
        assertEquals("active", status.kind)
        assertEquals("PRO", status.planName)
        assertNull(status.speedLimit)
        assertEquals(156793124173, status.usedBytes)
        assertEquals(536870912000, status.trafficLimit)
        assertFalse(status.limitExceeded)
        assertEquals(2026, status.expiresAt!!.year)
        assertNull(status.resetAt)
        assertEquals("Pixel 9", status.deviceName)
        assertEquals(device.configSha256, status.configSha256)
        assertEquals(server.baseUrl + "/me/" + device.token, status.accountUrl)
        assertFalse(status.adBlocking!!.enabled)
        assertEquals("ru", status.youtube!!.mode)
    }

    @Test
    fun errorStatusesGiveTheirMessages() {
        val token = PairingToken(server.addDevice("Pixel").token)
        try {
            call { api.fetchConfigJson(PairingToken("x".repeat(43))) }
            fail()
        } catch (e: LinkExpiredException) {
            assertEquals("Ссылка больше не работает — возьмите новую в боте", e.message)
        }
        val messages = mapOf(
            401 to "Нет доступа. Проверьте ссылку подключения.",
            403 to "Нет доступа. Проверьте ссылку подключения.",
            410 to "Ссылка больше не работает. Возьмите новую в боте.",
            429 to "Слишком много запросов. Попробуйте чуть позже.",
            503 to "Сервис временно недоступен. Попробуйте позже."
        )
        for ((code, message) in messages) {
            server.failNext(code)
            try {
                call { api.fetchConfigJson(token) }
                fail("$code")
            } catch (e: IOException) {
                assertEquals(message, e.message)
            }
        }
    }

    @Test
    fun loadConfigDownloadsOnlyWhatChanged() {
        val device = server.addDevice("Pixel")
        val token = PairingToken(device.token)
        val store = SettingsStore(app)
        val first = call { api.loadConfig(store, token) }
        assertTrue(first.changed)
        assertEquals(device.config, store.read("meridian.conf"))
        assertEquals(device.configSha256, store.read("config.sha256"))
        assertEquals("1", server.lastConfAppHeader)

        server.clearRequests()
        assertFalse(call { api.loadConfig(store, token) }.changed)
        assertTrue(server.requests().none { it.endsWith(".conf") })

        File(app.filesDir, "meridian/meridian.conf").delete()
        assertTrue(call { api.loadConfig(store, token) }.changed)
        assertEquals(device.config, store.read("meridian.conf"))
    }

    @Test
    fun invalidConfigsAreRejectedAndNotStored() {
        val device = server.addDevice("Pixel")
        val store = SettingsStore(app)
        val broken = mapOf(
            "[Peer]\nPublicKey = a\n" to "нет секции [Interface]",
            "[Interface]\nPrivateKey = a\n" to "нет секции [Peer]",
            "PrivateKey = a\n[Interface]\n[Peer]\n" to "строка 1 вне секции",
            "[Interface]\nno separator\n[Peer]\n" to "строка 2 не похожа на «ключ = значение»"
        )
        for ((config, message) in broken) {
            device.config = config
            try {
                call { api.loadConfig(store, PairingToken(device.token)) }
                fail(config)
            } catch (e: ConfigFormatException) {
                assertEquals(message, e.message)
            }
            assertNull(store.read("meridian.conf"))
            assertNull(store.read("config.sha256"))
        }
    }

    @Test
    fun adBlockingAndYoutubeChangesReachTheService() {
        val token = PairingToken(server.addDevice("Pixel").token)
        call { api.setAdBlocking(token, true) }
        call { api.setYoutubeMode(token, "foreign") }
        val pending = call { api.fetchConfigJson(token) }
        assertTrue(pending.adBlocking!!.enabled && pending.adBlocking!!.applying)
        assertTrue(pending.youtube!!.mode == "foreign" && pending.youtube!!.applying)
        val applied = call { api.fetchConfigJson(token) }
        assertTrue(applied.adBlocking!!.applied && !applied.adBlocking!!.applying)
        assertTrue(applied.youtube!!.applied && !applied.youtube!!.applying)
    }

    @Test
    fun updateInfoIsTheReleaseOrNull() {
        server.publishRelease("1.2", 12, byteArrayOf(1, 2, 3))
        val release = call { api.fetchUpdateInfo() }!!
        assertEquals("1.2", release.version)
        assertEquals(12, release.build)
        assertEquals(URL(release.url).readBytes().size, 3)
        server.failNext(500)
        assertNull(call { api.fetchUpdateInfo() })
    }
}
