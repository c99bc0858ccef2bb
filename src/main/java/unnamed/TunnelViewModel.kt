/*
 * Keeps the state of a VPN tunnel screen in observable values and acts on it. The stored device
 * token feeds doRefresh, which loads config through ApiClient and publishes it only while the
 * request is still the latest for that device. An epoch counter and requestId let results be
 * dropped once they are overtaken by a device change, setActive(false) or a setting change, and
 * busy holds back config publication while a change runs. setActive(true) starts a StatusPollJob,
 * and app settings live in SharedPreferences reached through settings. Tunnel actions are sent to
 * the service as ServiceLauncher intents.
 */
package unnamed

import android.app.Application
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.provider.Settings
import java.io.IOException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import java.util.concurrent.CancellationException
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED

class TunnelViewModel(application: Application) : AppViewModel(application) {

    // ── Internal ──────────────────────────────────────────────────────────────

    var requestId = 0
    /** Device whose refresh is currently running; guards against duplicate refreshes. */
    var refreshingDevice: PairingToken? = null
    /**
     * doRefresh and StatusPollJob read it before their network call and compare it afterwards.
     * applyDeviceCode, refresh, setAdBlocking and setActive(false) bump it.
     */
    var epoch = 0   // incremented to invalidate in-flight results
    /**
     * While true, doRefresh returns at once and setActive starts no poll job.
     */
    @JvmField var paused = false
    var backgroundJob: Job? = null
    var monitorJob: Job? = null

    // ── Core state ────────────────────────────────────────────────────────────

    val settings = ConfigStore(application)

    /**
     * Starts from settings.storedDevice(). While it is null, doRefresh, refresh and setAdBlocking
     * do nothing.
     */
    @JvmField val store: ObservableValue<PairingToken?> = ObservableValue(settings.storedDevice())

    /**
     * StatusPollJob discards a fetched config while this is false.
     */
    @JvmField var active = true

    /**
     * While true, refresh and setAdBlocking refuse to start, and neither doRefresh nor the poll
     * job overwrites config.
     */
    @JvmField val busy: ObservableValue<Boolean> = ObservableValue(false)

    @JvmField val uiMessage: ObservableValue<Any?> = ObservableValue(null)

    @JvmField val pendingDecision: ObservableValue<Any?> = ObservableValue(null)

    @JvmField val config: ObservableValue<AccountStatus?> = ObservableValue(null)

    @JvmField val tunnelState = TunnelStatus.state

    @JvmField val connectError: ObservableValue<String?> = ObservableValue(null)

    @JvmField val lastRefreshAt: ObservableValue<Long?> = ObservableValue(null)

    @JvmField val serviceMessage: ObservableValue<Any?> = ObservableValue(null)

    @JvmField val updateInfo: ObservableValue<UpdateInfo?> = ObservableValue(null)

    // ── App settings ──────────────────────────────────────────────────────────

    @JvmField val keepConnected: ObservableValue<Boolean>

    @JvmField val excludedApps: ObservableValue<Set<String>>

    /**
     * Reads prefs, which goes through settings, so this block must stay below the settings
     * initializer; initializers run in declaration order. The !! holds because a non-null default
     * is passed, and toSet gives the field its own copy.
     */
    init {
        keepConnected = ObservableValue(prefs.getBoolean("keepConnected", false))
        excludedApps = ObservableValue(prefs.getStringSet("excludedApps", emptySet())!!.toSet())
    }

    @JvmField val obForced: ObservableValue<Boolean> = ObservableValue(false)

    @JvmField val vpnRequest: ObservableValue<Any?> = ObservableValue(null)

    @JvmField val obBusy: ObservableValue<Boolean> = ObservableValue(false)

    @JvmField val exitOnDrop: ObservableValue<Boolean> = ObservableValue(false)

    @JvmField val obError: ObservableValue<Any?> = ObservableValue(null)

    init {
        scope.launch(block = ViewModelTask(this, null, null, 1.toByte()))
    }

    @JvmField val refreshError: ObservableValue<String?> = ObservableValue(null)

    suspend fun applyDeviceCode(device: PairingToken) {
        settings.write("device-code", device.token)
        settings.write("meridian.conf", null)
        settings.write("config.sha256", null)
        // Bumping epoch makes any in-flight refresh or poll result for the previous device be
        // discarded; clearing the guard lets the refresh below run even for the same device.
        epoch++
        refreshingDevice = null
        // Clearing busy here means no earlier pending change can block the new device's first
        // refresh from publishing.
        busy.setValue(null, false)
        uiMessage.value = null
        pendingDecision.value = null
        refreshError.value = null
        // Must be set before doRefresh, which reads the device from store.
        store.setValue(null, device)
        connectError.value = null
        doRefresh()
    }

    /** Sets [updateInfo] to the latest release when it is newer than the installed version. */
    suspend fun checkForUpdate() {
        val packageInfo = application.packageManager.getPackageInfo(application.packageName, 0)
        // longVersionCode exists from API 28 on; older systems only have the int versionCode.
        val current = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) packageInfo.longVersionCode
            else @Suppress("DEPRECATION") packageInfo.versionCode.toLong()
        // A null release returns early and leaves any earlier updateInfo untouched.
        val release = ApiClient.DEFAULT.fetchUpdateInfo() ?: return
        // For example, build 42 against installed 41 is offered, while build 41 sets null and
        // clears an earlier offer.
        updateInfo.value = if (release.build > current) release else null
    }

    fun startTask() {
        scope.launch(block = ViewModelTask(this, null, null, 0.toByte()))
    }

    // ── Device identity ───────────────────────────────────────────────────────

    /** The device name from Android settings, or one built from manufacturer and model. */
    val deviceName: String get() {
        // runCatching turns a failed read into null, so the name falls back to the Build values.
        val n = runCatching {
            Settings.Global.getString(application.contentResolver, "device_name")
        }.getOrNull()?.trim()
        if (!n.isNullOrEmpty()) return n
        val model  = Build.MODEL.trim()
        val make   = Build.MANUFACTURER.trim().replaceFirstChar { it.uppercase() }
        return when {
            model.isEmpty() -> "Android"
            // For example, make "Samsung" with model "SAMSUNG SM-A" gives the model alone, and
            // make "Google" with "Pixel 7" gives "Google Pixel 7".
            model.startsWith(make, ignoreCase = true) -> model
            else -> "$make $model"
        }
    }

    fun openUrl(url: String) {
        // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the Application
        // context.
        application.startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse(url))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }

    suspend fun doRefresh() {
        if (paused) return
        val device = store.value ?: return
        if (refreshingDevice == device) return
        refreshingDevice = device
        val id = ++requestId
        val startEpoch = epoch
        // A change running either at the start or at the end suppresses the config update. The
        // error and timestamp below are still updated.
        val wasBusy = busy.value
        try {
            val result = ApiClient.DEFAULT.loadConfig(settings, device)
            // Only the latest request for the current device may publish its result
            if (store.value == device && id == requestId) {
                refreshError.value = null
                if (startEpoch == epoch && !wasBusy && !busy.value) {
                    config.value = result.info
                }
                lastRefreshAt.setValue(null, System.currentTimeMillis())
                // A handle of 0 or more is treated as a running tunnel. Only then does a changed
                // config ask the service to reload.
                if (result.changed && TunnelStatus.handle >= 0) {
                    ServiceLauncher.start(application, "com.example.meridian.RELOAD")
                }
            }
        } catch (e: CancellationException) {
            // Rethrown so that cancellation stops the coroutine instead of being recorded in
            // refreshError.
            throw e
        } catch (e: IOException) {
            if (store.value == device && id == requestId) {
                refreshError.setValue(null, UiHelpers.errorMessage(e))
            }
        } catch (e: Exception) {
            if (store.value == device && id == requestId) {
                refreshError.setValue(null, UiHelpers.errorMessage(e))
            }
        } finally {
            // Only the newest call clears the guard; an older call finishing early would otherwise
            // reopen it while the newer call still runs.
            if (id == requestId) refreshingDevice = null
        }
    }

    fun refresh(input: String) {
        val code = store.value
        if (code == null || busy.value) return
        // Bumping the epoch before the launch makes any in-flight refresh or poll result be
        // dropped; myEpoch goes to the task.
        val myEpoch = ++epoch
        scope.launch(block = SettingChangeTask(this, code, input, myEpoch, null))
    }

    fun submitRequest(qr: String) {
        val parsed = UiHelpers.parseAccessKey(qr)
        val err = Results.exceptionOrNull(parsed)
        // Only input that parses without an error (Results.exceptionOrNull gives null) is treated as
        // a device; otherwise its error message is shown.
        if (err == null) {
            scope.launch(block = ViewModelTask(this, parsed as PairingToken, null, 2.toByte()))
            return
        }
        connectError.value = err.message
    }

    fun setActive(value: Boolean) {
        active = value
        if (!value) {
            epoch++                       // invalidate any in-flight refresh
            busy.setValue(null, false)
        }
        // The old poller is always cancelled first, so at most one runs. A new one starts only
        // when active and not paused.
        monitorJob?.cancel()
        if (value && !paused) {
            // The job runs doRefresh once, then checks every two seconds and fetches while a
            // change is applying, for at most 20 fetches.
            monitorJob = scope.launch { StatusPollJob(this@TunnelViewModel).run() }
        }
    }

    private val prefs get() = settings.values as SharedPreferences

    fun setKeepConnected(value: Boolean) {
        keepConnected.value = value
        // apply() writes to disk in the background; the observable value updates at once.
        prefs.edit().putBoolean("keepConnected", value).apply()
    }

    /** Sends the ad blocking switch to the service, like refresh(input) sends the YouTube mode. */
    fun setAdBlocking(enabled: Boolean) {
        val code = store.value
        if (code == null || busy.value) return
        // Follows the same epoch and busy rules as refresh(input).
        scope.launch(block = SettingChangeTask(this, code, enabled, ++epoch, null))
    }

    /** Starts the tunnel, or asks for the VPN permission first through [vpnRequest]. */
    fun connect() {
        // prepare returns an Intent when the user still has to consent, and null when permission
        // is already granted.
        val consent = VpnService.prepare(application)
        if (consent != null) {
            vpnRequest.value = consent
            return
        }
        connectError.value = null
        ServiceLauncher.start(application, "com.zalratec.meridian.CONNECT")
    }

    fun disconnect() = ServiceLauncher.start(application, "com.example.meridian.DISCONNECT")

    /** The answer to [vpnRequest]: connects when the permission was given. */
    fun onVpnConsent(granted: Boolean) {
        vpnRequest.value = null
        if (granted) connect() else connectError.value = "Без разрешения на VPN туннель не поднять."
    }

    /** Lets [packageName] past the tunnel or not; a running tunnel is rebuilt with the new list. */
    fun setExcluded(packageName: String, excluded: Boolean) {
        // Adding a package that is already listed, or removing one that is absent, leaves the set
        // unchanged but still saves it and reloads.
        val apps = if (excluded) excludedApps.value + packageName else excludedApps.value - packageName
        excludedApps.value = apps
        prefs.edit().putStringSet("excludedApps", apps).apply()
        if (TunnelStatus.handle >= 0) ServiceLauncher.start(application, "com.example.meridian.RELOAD")
    }

    fun openVpnSettings() {
        application.startActivity(Intent(Settings.ACTION_VPN_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /**
     * Downloads, checks and installs the release in [updateInfo]; a tunnel that runs now comes back
     * after the update (BootReceiver reads reconnectAfterUpdate). A failure shows on UpdateStatus.
     */
    fun installUpdate() {
        val release = updateInfo.value ?: return
        UpdateStatus.flow.value = null
        // commit() rather than apply() writes synchronously, so the flag is stored before the
        // installation starts.
        prefs.edit().putBoolean("reconnectAfterUpdate", TunnelStatus.handle >= 0).commit()
        scope.launch {
            try {
                // Bridges a callback-style installUpdate. It either returns its result directly or
                // returns COROUTINE_SUSPENDED and later calls done.
                suspendCancellableCoroutine<Any?> { waiting ->
                    val done = SuspendCaller { result ->
                        if (result is Results.Failure) waiting.resumeWithException(result.exception) else waiting.resume(result)
                    }
                    val result = SharedConstants().installUpdate(application, release, done)
                    if (result !== COROUTINE_SUSPENDED) done.resume(result)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // A failed install clears the flag, so nothing reconnects, and shows the error.
                prefs.edit().putBoolean("reconnectAfterUpdate", false).commit()
                UpdateStatus.flow.value = UiHelpers.errorMessage(e)
            }
        }
    }
}
