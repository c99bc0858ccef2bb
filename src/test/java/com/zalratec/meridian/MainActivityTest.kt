/*
 * Checks what MainActivity shows at start. Without a stored device it opens on pairing. With one
 * it shows that device's plan, traffic and dates from the stub service. The demo extras select
 * fixed variants: connected, exhausted, pairing and signed out. For the usage bar, the tests check
 * both its value and its tint.
 */
package com.zalratec.meridian

import android.content.Intent
import android.widget.ProgressBar
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubserver.StubServer
import unnamed.ThemeComposable
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var server: StubServer

    @Before
    fun start() {
        server = startStubServer()
    }

    @After
    fun stop() = server.stop()

    /**
     * Boolean values go in as Boolean extras; every other value is cast to String, so any other
     * type fails here.
     */
    private fun demo(vararg extras: Pair<String, Any>) = Screen(Intent(app, MainActivity::class.java).putExtra("demo", true).apply {
        extras.forEach { (key, value) -> if (value is Boolean) putExtra(key, value) else putExtra(key, value as String) }
    })

    @Test
    fun withoutADeviceTheAppOpensOnPairing() {
        // No device-code file exists, so the pairing screen is the first one.
        val screen = Screen()
        assertTrue(screen.has("Получить ключ в боте"))
        assertTrue(screen.has("Ключ доступа или ссылка"))
    }

    @Test
    fun withADeviceTheAppOpensOnItsStatus() {
        val device = server.addDevice("Pixel 9").apply {
            // 5 GiB is below 10, so it is shown with one decimal and the Russian comma as "5,0";
            // 100 GiB is shown whole as "100".
            planTitle = "Старт"; mbit = 50; usedBytes = 5L * 1073741824; limitBytes = 100L * 1073741824
            periodEndsAt = "2026-12-01T10:00:00+00:00"; expiresAt = "2027-01-15T10:00:00+00:00"
        }
        File(app.filesDir, "meridian").apply { mkdirs() }.resolve("device-code").writeText(device.token)
        val screen = Screen()
        screen.waitFor("Старт")
        assertTrue(screen.has("до 50 Мбит/с"))
        assertTrue(screen.has("5,0 из 100 ГБ"))
        assertTrue(screen.has("Объём обновится 1 декабря"))
        assertTrue(screen.has("Доступ до 15 января"))
        assertTrue(screen.has("Устройство: Pixel 9"))
    }

    @Test
    fun demoStartsShowTheirVariants() {
        val connected = demo()
        assertTrue(connected.has("PRO"))
        // 146 matches the formatGigabytes example of 156793124173 bytes.
        assertTrue(connected.has("146 из 500 ГБ"))
        assertTrue(connected.has("Подключено · 47 мин"))
        // The usage bar is the only ProgressBar with max 1000.
        val normalBar = connected.views().filterIsInstance<ProgressBar>().single { it.max == 1000 }
        // A normal usage bar is tinted with the theme's primary color; the exhausted one below is
        // full at 1000 and tinted with the error color.
        assertEquals(ThemeComposable.LIGHT_COLORS.primary.toInt(), normalBar.progressTintList!!.defaultColor)

        val exhausted = demo("variant" to "exhausted")
        assertTrue(exhausted.has("500 из 500 ГБ"))
        val bar = exhausted.views().filterIsInstance<ProgressBar>().single { it.max == 1000 }
        assertEquals(1000, bar.progress)
        assertEquals(ThemeComposable.LIGHT_COLORS.error.toInt(), bar.progressTintList!!.defaultColor)

        val pairing = demo("variant" to "pairing")
        // The pairing variant shows the bot's link, while signedOut shows the key entry screen
        // without it.
        assertTrue(pairing.has("https://t.me/bot"))
        assertTrue(pairing.has("Открыть бота"))

        val signedOut = demo("signedOut" to true)
        assertTrue(signedOut.has("Получить ключ в боте"))
        assertFalse(signedOut.has("https://t.me/bot"))
    }
}
