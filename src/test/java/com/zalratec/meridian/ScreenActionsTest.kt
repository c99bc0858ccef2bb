/*
 * Drives the screens as a user would, against the stub service. It covers pairing through the bot,
 * a typed key or link, and a picked key file. It also covers status refresh and its errors, the
 * status poll stopping with the screen, setting changes reaching the service, and the VPN consent
 * and tunnel. The last cases are keep-connected after boot, apps excluded from the tunnel, and
 * outside links. The helpers store a device token in files/meridian, open the status screen, type
 * into the single text field and open the settings screen. runService hands queued service
 * commands to TunnelService in order, and awaitTunnel waits on the tunnel thread's state.
 */
package com.zalratec.meridian

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.Switch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowVpnService
import stubserver.Device
import stubserver.StubServer
import unnamed.ConnectionState
import unnamed.ModifierUtils
import vpnstub.ShadowVpnBuilder
import java.io.ByteArrayInputStream
import java.io.File
import java.time.Duration
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class ScreenActionsTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The directory is created when the test instance is built, before any token is written into
     * it.
     */
    private val dir = File(app.filesDir, "meridian").apply { mkdirs() }
    private val prefs = app.getSharedPreferences("meridian", Context.MODE_PRIVATE)
    private lateinit var server: StubServer

    @Before
    fun start() {
        server = startStubServer()
    }

    @After
    fun stop() = server.stop()

    /**
     * Null when no device is stored, which the negative checks rely on.
     */
    private fun storedDevice() = File(dir, "device-code").takeIf { it.exists() }?.readText()

    /** The status screen of a stored device of the stub service. */
    private fun statusScreen(device: Device = server.addDevice("Pixel 9")): Screen {
        File(dir, "device-code").writeText(device.token)
        // The device label shows only once the status is loaded from the stub service.
        return Screen().apply { waitFor("Устройство: Pixel 9") }
    }

    private fun Screen.type(text: String) {
        // The screen must hold exactly one text field, or single() throws.
        views().filterIsInstance<EditText>().single().setText(text)
        ShadowLooper.idleMainLooper()
    }

    private fun Screen.openSettings() {
        click("Настройки")
        // Waits for a label that only the settings screen shows.
        waitFor("Держать подключённым")
    }

    @Test
    fun pairingThroughTheBot() {
        val screen = Screen()
        screen.click("Получить ключ в боте")
        screen.waitFor("Код: ")
        screen.click("Открыть бота")
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        // Requesting the opened link from the stub service is what the test relies on to confirm
        // the pairing; the app's poll every 2 s then receives the device.
        URL(opened.dataString).readText()
        screen.waitFor("Устройство: ")
        assertEquals(server.devices().single().token, storedDevice())
    }

    @Test
    fun accessKeyTypedByHand() {
        val screen = Screen()
        // 43 characters, but "!" is outside the key's letters, and with no "/" this is treated as
        // a bare key, not a link.
        screen.type("x".repeat(42) + "!")
        assertTrue(screen.has("Ключ доступа — 43 символа"))
        assertFalse(screen.find<Button>("Подключить").isEnabled)
        // A link whose last segment, "abc", is not a 43-character key gives the link message.
        screen.type(server.baseUrl + "/s/abc")
        assertTrue(screen.has("В ссылке нет ключа доступа"))
        assertNull(storedDevice())

        val device = server.addDevice("Pixel 9")
        // parseAccessKey takes the segment after the last "/", which here is exactly the token.
        screen.type(server.baseUrl + "/s/" + device.token)
        screen.click("Подключить")
        screen.waitFor("Устройство: Pixel 9")
        assertEquals(device.token, storedDevice())
    }

    @Test
    fun keyFileImportedThroughPickConfig() {
        val screen = Screen()
        fun pick(uri: Uri) {
            screen.click("Выбрать файл с ключом")
            val request = shadowOf(screen.activity).nextStartedActivityForResult
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)
            // Answers the ACTION_OPEN_DOCUMENT request with the chosen URI, as the picker would.
            shadowOf(screen.activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
            ShadowLooper.idleMainLooper()
        }
        // Nothing is registered for this URI, so reading it fails.
        pick(Uri.parse("content://files/missing"))
        screen.waitFor("Не удалось прочитать файл.")
        assertNull(storedDevice())

        val device = server.addDevice("Pixel 9")
        val good = Uri.parse("content://files/good")
        // The token is followed by a newline, and it is still accepted as a key.
        shadowOf(app.contentResolver).registerInputStream(good, ByteArrayInputStream((device.token + "\n").toByteArray()))
        pick(good)
        screen.waitFor("Устройство: Pixel 9")
        assertEquals(device.token, storedDevice())
    }

    @Test
    fun accountStatusRefreshesAndShowsErrors() {
        val device = server.addDevice("Pixel 9")
        val screen = statusScreen(device)
        // A new device has used nothing, and 0 bytes is shown as "0,0".
        assertTrue(screen.has("0,0 из 500 ГБ"))
        server.failNext(503)
        // Only the next request fails, and the stop/start/resume round makes the screen ask for
        // the status again.
        screen.controller.pause().stop().start().resume()
        screen.waitFor("Сервис временно недоступен. Попробуйте позже.")

        // A well-formed key that the stub service does not know gets the expired-link message.
        File(dir, "device-code").writeText("y".repeat(43))
        val expired = Screen()
        expired.waitFor("Ссылка больше не работает — возьмите новую в боте")
    }

    @Test
    fun statusPollStopsWithTheScreen() {
        val screen = statusScreen()
        // Toggling the switch puts the screen into "Применяется…", the state whose polling must
        // end with the screen.
        screen.views().filterIsInstance<Switch>().single().performClick()
        screen.waitFor("Применяется…")
        screen.controller.pause().stop()
        Thread.sleep(500) // lets a request already under way land first
        server.clearRequests()
        repeat(20) {
            // 20 rounds move the looper's clock 5 s, so any poll still scheduled would have fired.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
            Thread.sleep(20)
        }
        assertTrue(server.requests().isEmpty())
    }

    @Test
    fun adBlockingAndYoutubeModeReachTheService() {
        val device = server.addDevice("Pixel 9")
        val screen = statusScreen(device)
        // The second radio button is the foreign YouTube mode.
        val foreign = screen.views().filterIsInstance<RadioButton>()[1]
        foreign.performClick()
        screen.waitFor("Применяется…")
        assertEquals("foreign", device.youtubeMode)
        // The wait is for the pending state to end and the refreshed status to check the same
        // button.
        screen.until { !screen.has("Применяется…") && screen.views().filterIsInstance<RadioButton>()[1].isChecked }

        // The ad switch is made to fail, so its error is shown and the stub's setting stays off.
        server.failNext(500)
        screen.views().filterIsInstance<Switch>().single().performClick()
        screen.waitFor("Сервис временно недоступен. Попробуйте позже.")
        assertFalse(device.adBlocking)
    }

    @Test
    fun connectAsksForConsentThenRunsTheTunnel() {
        val device = server.addDevice("Pixel 9")
        val screen = statusScreen(device)
        // A non-null prepare result makes the app ask for consent first.
        ShadowVpnService.setPrepareResult(Intent("android.net.vpn.PREPARE"))
        screen.click("Подключить")
        val consent = shadowOf(screen.activity).nextStartedActivityForResult
        assertEquals("android.net.vpn.PREPARE", consent.intent.action)
        // Consent is given before the result comes back, so the retry passes.
        ShadowVpnService.setPrepareResult(null)
        shadowOf(screen.activity).receiveResult(consent.intent, Activity.RESULT_OK, null)
        ShadowLooper.idleMainLooper()
        // Runs the CONNECT command the app queued for TunnelService.
        screen.runService()
        awaitTunnel(ConnectionState.CONNECTED)
        screen.waitFor("Подключено")

        screen.click("Отключить")
        screen.runService()
        awaitTunnel(ConnectionState.IDLE)
        screen.waitFor("Отключено")

        // With the config file gone, connecting ends in ERROR with a message.
        File(dir, "meridian.conf").delete()
        screen.click("Подключить")
        screen.runService()
        awaitTunnel(ConnectionState.ERROR)
        screen.waitFor("нет файла конфигурации — откройте Meridian")
    }

    @Test
    fun keepConnectedIsSavedAndBringsTheTunnelBackAfterBoot() {
        val screen = statusScreen()
        screen.openSettings()
        // Keep-connected is the first switch on the settings screen.
        screen.views().filterIsInstance<Switch>().first().performClick()
        assertTrue(prefs.getBoolean("keepConnected", false))
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName))
        ShadowLooper.idleMainLooper()
        val started = shadowOf(app).nextStartedService
        // After boot the receiver starts TunnelService with CONNECT, because the preference is
        // saved.
        assertEquals("com.zalratec.meridian.CONNECT", started.action)
        assertEquals(TunnelService::class.java.name, started.component!!.className)
    }

    @Test
    fun appsPastTheTunnel() {
        for ((pkg, label) in listOf("com.example.bank" to "Bank Online", "com.example.maps" to "Maps")) {
            shadowOf(app.packageManager).installPackage(PackageInfo().apply {
                packageName = pkg
                applicationInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label }
            })
        }
        val screen = statusScreen()
        screen.click("Подключить")
        screen.runService()
        awaitTunnel(ConnectionState.CONNECTED)
        screen.openSettings()
        screen.click("Приложения мимо туннеля")
        screen.waitFor("Maps")
        // The filter "BANK" finds "Bank Online" regardless of case and hides "Maps".
        screen.views().filterIsInstance<EditText>().single().setText("BANK")
        screen.until { screen.has("Bank Online") && !screen.has("Maps") }
        screen.views().filterIsInstance<Switch>().single().performClick()
        // The one switch left is the bank app's, and it is saved as the only excluded package.
        assertEquals(setOf("com.example.bank"), prefs.getStringSet("excludedApps", null))

        screen.runService()
        // The change queued a service command; the tunnel is rebuilt on its own thread, so the
        // test waits for the builder to carry the list.
        waitUntil { ShadowVpnBuilder.last?.disallowedApps == listOf("com.example.bank") }
        assertEquals(listOf("com.example.bank"), ShadowVpnBuilder.last!!.disallowedApps)

        screen.click("Назад")
        screen.openSettings()
        val row = screen.texts()
        // The settings row shows the count of excluded apps right after its label.
        assertEquals("1", row[row.indexOf("Приложения мимо туннеля") + 1])
    }

    @Test
    fun linksOpenTheirPages() {
        val device = server.addDevice("Pixel 9")
        val screen = statusScreen(device)
        fun opened(text: String): Intent {
            screen.click(text)
            return shadowOf(app).nextStartedActivity
        }
        // The account link is the service address, then /me/, then the device token.
        assertEquals(server.baseUrl + "/me/" + device.token, opened("Личный кабинет").dataString)
        assertEquals(ModifierUtils.MODES_HELP, opened("Как работают режимы").dataString)
        screen.openSettings()
        // The Android VPN settings are opened by their action, with no data.
        assertEquals(Settings.ACTION_VPN_SETTINGS, opened("Настройки VPN Android").action)
    }
}
