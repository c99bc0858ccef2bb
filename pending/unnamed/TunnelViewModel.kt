package unnamed

import android.app.Application
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.provider.Settings
import java.io.IOException
import java.util.concurrent.CancellationException

class TunnelViewModel(application: Application) : r8(application) {

    // ── Internal ──────────────────────────────────────────────────────────────

    var requestId = 0
    /** Device whose refresh is currently running; guards against duplicate refreshes. */
    var refreshingDevice: a1? = null
    var epoch = 0   // incremented to invalidate in-flight results
    var paused = false
    var backgroundJob: m81? = null
    var monitorJob: m81? = null

    // ── Core state ────────────────────────────────────────────────────────────

    val settings = n50(application)

    val store: u81<a1?> = co.g(settings.p())

    var active = true

    val busy: u81<Boolean> = co.g(false)

    val uiMessage: u81<Any?> = co.g(null)

    val pendingDecision: u81<Any?> = co.g(null)

    val config: u81<b1?> = co.g(null)

    val tunnelState = ei1.b

    val connectError: u81<String?> = co.g(null)

    val lastRefreshAt: u81<Long?> = co.g(null)

    val serviceMessage: u81<Any?> = co.g(null)

    val updateInfo: u81<dx0?> = co.g(null)

    // ── App settings ──────────────────────────────────────────────────────────

    val keepConnected: u81<Boolean>

    val excludedApps: u81<Set<String>>

    init {
        val prefs = settings.f as SharedPreferences
        keepConnected = co.g(prefs.getBoolean("keepConnected", false))
        excludedApps = co.g(eh.b0(prefs.getStringSet("excludedApps", rv.e)))
    }

    val obForced: u81<Boolean> = co.g(false)

    val vpnRequest: u81<Any?> = co.g(null)

    val obBusy: u81<Boolean> = co.g(false)

    val exitOnDrop: u81<Boolean> = co.g(false)

    val obError: u81<Any?> = co.g(null)

    init {
        jg0.r(fh.r(this), null, pf0(this, null, 1.toByte()), 3)
    }

    val refreshError: u81<String?> = co.g(null)

    suspend fun applyDeviceCode(device: a1) {
        // Changing device clears the stored config and its hash so the next refresh cannot reuse
        // the old device's data.
        settings.D("device-code", device.a)
        settings.D("meridian.conf", null)
        settings.D("config.sha256", null)
        // Bumping epoch makes any in-flight refresh or poll result for the previous device be
        // discarded.
        epoch++
        busy.h(null, false)
        uiMessage.g(null)
        pendingDecision.g(null)
        refreshError.g(null)
        store.h(null, device)
        connectError.g(null)
        doRefresh()
    }

    /** Sets [updateInfo] to the latest release when it is newer than the installed version. */
    suspend fun checkForUpdate() {
        val packageInfo = b.packageManager.getPackageInfo(b.packageName, 0)
        // longVersionCode exists only from API 28; older versions fall back to the int
        // versionCode.
        val current = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) packageInfo.longVersionCode
            else @Suppress("DEPRECATION") packageInfo.versionCode.toLong()
        // When no release information is returned, the existing updateInfo is left unchanged.
        val release = z0.f.l() ?: return
        updateInfo.g(if (release.b > current) release else null)
    }

    fun startTask() {
        jg0.r(fh.r(this), null, gh0(this, null, 0.toByte()), 3)
    }

    // ── Device identity ───────────────────────────────────────────────────────

    /** The device name from Android settings, or one built from manufacturer and model. */
    val deviceName: String get() {
        val n = runCatching {
            Settings.Global.getString(b.contentResolver, "device_name")
        }.getOrNull()?.trim()
        // A blank or unreadable settings name falls through to the manufacturer and model.
        if (!n.isNullOrEmpty()) return n
        val model  = Build.MODEL.trim()
        val make   = Build.MANUFACTURER.trim().replaceFirstChar { it.uppercase() }
        return when {
            model.isEmpty() -> "Android"
            // Avoids repeating the maker when the model already starts with it, e.g. "Pixel" stays
            // "Pixel".
            model.startsWith(make, ignoreCase = true) -> model
            else -> "$make $model"
        }
    }

    fun openUrl(url: String) {
        b.startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse(url))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }

    suspend fun doRefresh() {
        if (paused) return
        val device = store.value ?: return
        // A second call for the same device while one is running returns at once.
        if (refreshingDevice == device) return
        refreshingDevice = device
        // Each call takes a new id; only the highest id may publish results or clear
        // refreshingDevice.
        val id = ++requestId
        val startEpoch = epoch
        val wasBusy = busy.value
        try {
            val result = z0.D.q(settings, device)
            // Only the latest request for the current device may publish its result
            if (store.value == device && id == requestId) {
                refreshError.g(null)
                // Config is written only if nothing invalidated it and no busy operation started
                // or was running at the start.
                if (startEpoch == epoch && !wasBusy && !busy.value) {
                    config.g(result.a)
                }
                lastRefreshAt.h(null, System.currentTimeMillis())
                if (result.b && ei1.c >= 0) {
                    wh1.c(b, "com.example.meridian.RELOAD")
                }
            }
        } catch (e: CancellationException) {
            // Rethrown so cancellation propagates instead of being reported as a refresh error.
            throw e
        } catch (e: IOException) {
            if (store.value == device && id == requestId) {
                refreshError.h(null, co.R(e))
            }
        } catch (e: Exception) {
            if (store.value == device && id == requestId) {
                refreshError.h(null, co.R(e))
            }
        } finally {
            // An older request finishing late must not clear the guard set by a newer one.
            if (id == requestId) refreshingDevice = null
        }
    }

    fun refresh(input: String) {
        val code = store.value
        if (code == null || busy.value) return
        // The new epoch makes pending refresh results stale, so they cannot overwrite this
        // operation's outcome.
        val myEpoch = ++epoch
        jg0.r(fh.r(this), null, kh0(this, code, input, myEpoch, null), 3)
    }

    fun submitRequest(qr: String) {
        val parsed = fh.x(qr)
        val err = xx0.a(parsed)
        // Only input that passes xx0.a is treated as a device; otherwise its error message is
        // shown.
        if (err == null) {
            jg0.r(fh.r(this), null, a6(this, parsed as a1, null, 2.toByte()), 3)
            return
        }
        connectError.g(err.message)
    }

    fun setActive(value: Boolean) {
        active = value
        if (!value) {
            epoch++                       // invalidate any in-flight refresh
            busy.h(null, false)
        }
        // Any previous monitor is cancelled first so at most one poll loop runs.
        monitorJob?.a(null)
        if (value && !paused) {
            monitorJob = jg0.r(fh.r(this), null, { StatusPollJob(this@TunnelViewModel).run() }, 3)
        }
    }
}
