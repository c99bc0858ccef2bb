/*
 * Checks ApiClient against the stub server. It covers how the account status is read when optional
 * fields are missing and which message each HTTP error status becomes. It also checks that
 * loadConfig downloads only when the hash or the stored file changed, that an invalid config is
 * never stored, and that a failed update check gives null.
 */
package unnamed

import com.zalratec.meridian.startStubServer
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

@RunWith(RobolectricTestRunner::class)
class ApiClientTest {
    private lateinit var server: StubServer
    private val api = ApiClient.DEFAULT
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun start() {
        server = startStubServer()
    }

    @After
    fun stop() = server.stop()

    /**
     * Runs a suspend call to completion on the test thread so that a thrown exception reaches the
     * test's own catch.
     */
    private fun <T> call(block: suspend () -> T): T = runBlocking { block() }

    @Test
    fun accountStatusWithoutSpeedLimitOrResetDate() {
        // With both fields null the server's status carries no speed limit and no reset date, and
        // the client must map each to null instead of failing.
        val device = server.addDevice("Pixel 9").apply { mbit = null; periodEndsAt = null }
        val status = call { api.fetchConfigJson(PairingToken(device.token)) }
        assertNull(status.speedLimit)
        assertNull(status.resetAt)
    }

    @Test
    fun errorStatusesGiveTheirMessages() {
        val token = PairingToken(server.addDevice("Pixel").token)
        val messages = mapOf(
            401 to "Нет доступа. Проверьте ссылку подключения.",
            410 to "Ссылка больше не работает. Возьмите новую в боте.",
            504 to "Сервис не ответил. Попробуйте ещё раз.",
            429 to "Слишком много запросов. Попробуйте чуть позже.",
            400 to "Не удалось выполнить запрос. Попробуйте ещё раз."
        )
        for ((code, message) in messages) {
            // failNext fails only the next request and sends an empty body, so the message can
            // come only from the status code; each pass of the loop meets exactly one failure.
            server.failNext(code)
            try {
                call { api.fetchConfigJson(token) }
                // Reached only when no exception was thrown; the status code becomes the failure
                // text.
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
        val store = ConfigStore(app)
        // The store starts with no hash, so the first load must download, write both files and
        // report a change.
        val first = call { api.loadConfig(store, token) }
        assertTrue(first.changed)
        assertEquals(device.config, store.readFile("meridian.conf"))
        assertEquals(device.configSha256, store.readFile("config.sha256"))
        // The .conf request must carry the X-Meridian-App header with value 1.
        assertEquals("1", server.lastConfAppHeader)

        server.clearRequests()
        // With the stored hash equal to the server's, the second load reports no change and must
        // not request the .conf file at all.
        assertFalse(call { api.loadConfig(store, token) }.changed)
        assertTrue(server.requests().none { it.endsWith(".conf") })

        // Only the config is deleted and the hash file is kept, yet the next load must still
        // download it again.
        File(app.filesDir, "meridian/meridian.conf").delete()
        assertTrue(call { api.loadConfig(store, token) }.changed)
        assertEquals(device.config, store.readFile("meridian.conf"))
    }

    @Test
    fun invalidConfigsAreRejectedAndNotStored() {
        val device = server.addDevice("Pixel")
        val store = ConfigStore(app)
        // Each breaks a different rule: no Interface section, no Peer section, a key before any
        // section header, and a line without an equals separator.
        val broken = listOf(
            "[Peer]\nPublicKey = a\n",
            "[Interface]\nPrivateKey = a\n",
            "PrivateKey = a\n[Interface]\n[Peer]\n",
            "[Interface]\nno separator\n[Peer]\n"
        )
        for (config in broken) {
            device.config = config
            try {
                call { api.loadConfig(store, PairingToken(device.token)) }
                fail(config)
            } catch (e: ConfigFormatException) {
            }
            // Nothing is written although the server answered 200, so an invalid download never
            // creates or replaces the stored files.
            assertNull(store.readFile("meridian.conf"))
            assertNull(store.readFile("config.sha256"))
        }
    }

    @Test
    fun failedUpdateCheckGivesNull() {
        server.publishRelease("1.2", 12, byteArrayOf(1, 2, 3))
        // The release exists, but the next request, the update lookup, fails with 500; the check
        // must give null rather than throw.
        server.failNext(500)
        assertNull(call { api.fetchUpdateInfo() })
    }
}
