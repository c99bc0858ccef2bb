/*
 * Checks the app's broadcast receivers with no activity running. Each test grants VPN consent
 * first and may write a configuration file. Broadcasts are sent to the app's own package, and the
 * main looper is idled so receivers have run before the asserts. One test covers the reconnect
 * after a package update. Another covers a boot start that needs a non-blank config and VPN
 * consent. A third covers how Updater$InstallResult handles each PackageInstaller status.
 */
package com.zalratec.meridian

import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowVpnService
import unnamed.UpdateStatus
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ReceiversTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("meridian", Context.MODE_PRIVATE)

    @Before
    fun grantVpnConsent() {
        // A null prepare result means VpnService.prepare reports consent already given.
        ShadowVpnService.setPrepareResult(null)
    }

    private fun saveConfig(text: String) {
        File(app.filesDir, "meridian").apply { mkdirs() }.resolve("meridian.conf").writeText(text)
    }

    private fun broadcast(intent: Intent) {
        // setPackage makes the broadcast reach only this app's receivers.
        app.sendBroadcast(intent.setPackage(app.packageName))
        ShadowLooper.idleMainLooper()
    }

    /**
     * Each call takes the next started service off the queue, or null when there is none.
     */
    private fun nextStartedService() = shadowOf(app).nextStartedService

    @Test
    fun updateReconnectsOnceAndClearsTheFlag() {
        // commit() writes synchronously, so the receiver reads the flag already set.
        prefs.edit().putBoolean("reconnectAfterUpdate", true).commit()
        saveConfig("[Interface]\n")
        broadcast(Intent(Intent.ACTION_MY_PACKAGE_REPLACED))
        assertEquals("com.zalratec.meridian.CONNECT", nextStartedService().action)
        assertFalse(prefs.getBoolean("reconnectAfterUpdate", true))
        // The flag was cleared by the first broadcast, so a second package update starts nothing.
        broadcast(Intent(Intent.ACTION_MY_PACKAGE_REPLACED))
        assertNull(nextStartedService())
    }

    @Test
    fun nothingStartsWithoutConfigOrConsent() {
        prefs.edit().putBoolean("keepConnected", true).commit()
        broadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        saveConfig("  \n ")
        broadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        // Both boots, with no config and with only whitespace in it, started nothing.
        assertNull(nextStartedService())
        saveConfig("[Interface]\n")
        ShadowVpnService.setPrepareResult(Intent("android.net.vpn.PREPARE"))
        broadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        // A config is present, but a non-null prepare result means consent is still needed, so the
        // boot still starts nothing.
        assertNull(nextStartedService())
    }

    /**
     * Builds the status broadcast as PackageInstaller would send it after a commit.
     */
    private fun installResult(status: Int, message: String? = null, confirm: Intent? = null) {
        val intent = Intent(app, `Updater$InstallResult`::class.java)
            .putExtra(PackageInstaller.EXTRA_STATUS, status)
            .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, message)
            .putExtra(Intent.EXTRA_INTENT, confirm)
        broadcast(intent)
    }

    @Test
    fun installResultConfirmsFailsAndSucceeds() {
        UpdateStatus.flow.value = null
        installResult(PackageInstaller.STATUS_PENDING_USER_ACTION, confirm = Intent("android.content.pm.action.CONFIRM_INSTALL"))
        val confirm = shadowOf(app).nextStartedActivity
        assertEquals("android.content.pm.action.CONFIRM_INSTALL", confirm.action)
        // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a receiver's context.
        assertTrue(confirm.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)

        prefs.edit().putBoolean("reconnectAfterUpdate", true).commit()
        installResult(PackageInstaller.STATUS_SUCCESS)
        // Success keeps reconnectAfterUpdate for the package-replaced broadcast that follows, and
        // sets no message.
        assertTrue(prefs.getBoolean("reconnectAfterUpdate", false))
        assertNull(UpdateStatus.flow.value)

        installResult(PackageInstaller.STATUS_FAILURE_CONFLICT, "conflict")
        // A failure clears the flag and shows the installer's message after a fixed prefix.
        assertFalse(prefs.getBoolean("reconnectAfterUpdate", true))
        assertEquals("Обновление не установилось: conflict", UpdateStatus.flow.value)
    }
}
