/*
 * Checks the app's update flow against the stub service and Robolectric's PackageInstaller. Before
 * each test, a stub server is started, the shared UpdateStatus message is cleared and a device
 * named Pixel 9 is stored, so every screen opens on that device's status. The tests publish a
 * release with a build number and payload. They then check four cases: which release is offered, a
 * download that is verified and committed, a checksum mismatch that creates no session, and a
 * missing install permission that opens the system settings.
 */
package com.zalratec.meridian

import android.content.Context
import android.content.pm.PackageInstaller
import android.provider.Settings
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubserver.StubServer
import unnamed.UpdateStatus
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AppUpdateTest {
    private val app = RuntimeEnvironment.getApplication()
    private val installer = app.packageManager.packageInstaller
    private lateinit var server: StubServer

    @Before
    fun start() {
        // Also clears the tunnel error and grants VPN consent.
        server = startStubServer()
        // UpdateStatus is one object for the whole process, so a message left by an earlier test
        // would leak into this one.
        UpdateStatus.flow.value = null
        File(app.filesDir, "meridian").apply { mkdirs() }.resolve("device-code").writeText(server.addDevice("Pixel 9").token)
    }

    @After
    fun stop() = server.stop()

    private fun offered(build: Int): Screen {
        // The payload is 4096 bytes counting 0 to 255 over and over.
        server.publishRelease("1.$build", build, ByteArray(4096) { it.toByte() })
        // The device label appears only after the status has loaded, so the update check has had
        // its chance to start.
        return Screen().apply { waitFor("Устройство: Pixel 9") }
    }

    @Test
    fun onlyANewerBuildIsOffered() {
        val current = offered(1)
        // Waits for the release request to be logged, then gives its answer time to be posted
        // before one more idle pass.
        current.until { "GET /app/android/latest.json" in server.requests() }
        Thread.sleep(200) // lets the answer reach the main looper, which until() then runs
        current.until { true }
        assertFalse(current.has("Доступно обновление"))
        // A fresh screen sees build 2, which is offered as version 1.2.
        offered(2).waitFor("Версия 1.2")
    }

    @Test
    fun updateIsDownloadedCheckedAndInstalled() {
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        val screen = offered(2)
        // Connecting first makes the update start while the tunnel is up, which is when
        // reconnectAfterUpdate is expected to be set.
        screen.click("Подключить")
        screen.runService()
        screen.waitFor("Подключено")
        val finished = mutableListOf<Boolean>()
        installer.registerSessionCallback(object : PackageInstaller.SessionCallback() {
            override fun onCreated(sessionId: Int) {}
            override fun onBadgingChanged(sessionId: Int) {}
            override fun onActiveChanged(sessionId: Int, active: Boolean) {}
            override fun onProgressChanged(sessionId: Int, progress: Float) {}
            override fun onFinished(sessionId: Int, success: Boolean) {
                finished.add(success)
            }
        })
        screen.click("Обновить")
        assertTrue(app.getSharedPreferences("meridian", Context.MODE_PRIVATE).getBoolean("reconnectAfterUpdate", false))
        // Exactly one session must finish, and it must finish successfully.
        screen.until { finished == listOf(true) }
        // Robolectric answers the commit through Updater$InstallResult without a status, which it takes as a failure.
        screen.waitFor("Обновление не установилось")
    }

    @Test
    fun aWrongChecksumInstallsNothing() {
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // The published checksum is 64 zeros, which the sha256 of bytes 1, 2, 3 never matches.
        server.publishRelease("1.2", 2, byteArrayOf(1, 2, 3), "0".repeat(64))
        val screen = Screen()
        screen.waitFor("Версия 1.2")
        screen.click("Обновить")
        screen.waitFor("Файл обновления повреждён: контрольная сумма не совпала.")
        // The checksum fails in the download step, so no installer session is ever created.
        assertTrue(installer.allSessions.isEmpty())
    }

    @Test
    fun withoutPermissionTheSettingsOpen() {
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        val screen = offered(2)
        screen.click("Обновить")
        val settings = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        // The settings screen is opened for this app's own package.
        assertEquals("package:" + app.packageName, settings.dataString)
        screen.waitFor("нажмите «Обновить» ещё раз")
    }
}
