/*
 * A VPN service that runs each start, reload, disconnect and revoke request as a coroutine on a
 * dispatcher limited to one thread, so at most one of them executes at any moment. startTunnel
 * reads the stored config and builds a TUN interface through configureBuilder. It hands the
 * interface's descriptor to Core, protects the core's sockets, then records the handle, start time
 * and visuals in TunnelStatus. A non-negative TunnelStatus.handle marks a running core and turns
 * the next start into a rebuild. releaseResources cancels the watch, monitor and poll jobs and
 * unregisters the network callback, and onDestroy and a failed start both call it.
 */
package com.zalratec.meridian

import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.VpnService
import android.os.Build
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import java.net.InetAddress
import unnamed.ActionTask
import unnamed.ApiClient
import unnamed.ConfigStore
import unnamed.ConnectionInfo
import unnamed.ConnectionState
import unnamed.ConnectivityWatcher
import unnamed.PollTask
import unnamed.TunnelStatus
import unnamed.WatchTask
import unnamed.findAll

/**
 * VPN-сервис туннеля: сам поднимает интерфейс и ядро ([Core]).
 * Состояние публикует через [TunnelStatus].
 */
class TunnelService : VpnService() {
    lateinit var store: ConfigStore
    /**
     * With SupervisorJob, a failing task does not cancel the other tasks in the scope.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO.limitedParallelism(1))
    var monitorJob: Job? = null
    var watchJob: Job? = null
    var pollJob: Job? = null

    override fun onCreate() {
        super.onCreate()
        // startTunnel and configureBuilder both read store, so it must be set here before any
        // command is handled.
        store = ConfigStore(this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) { // null — служба перезапущена системой
            "com.example.meridian.DISCONNECT" -> scope.launch(block = ActionTask(this, null, 1))
            "com.example.meridian.RELOAD"     -> scope.launch(block = ActionTask(this, null, 2))
            else                              -> scope.launch(block = ActionTask(this, null, 3))
        }
        // With START_STICKY the system may restart the service with a null intent, which falls
        // into the else branch above.
        return START_STICKY
    }

    override fun onDestroy() {
        // Torn down on the service's own thread once a start or rebuild running there is done, so a
        // core it started is turned off too, and the scope is cancelled before another task can run.
        runBlocking(scope.coroutineContext.minusKey(Job)) {
            // The jobs and the callback are released before the core is turned off.
            releaseResources()
            if (TunnelStatus.handle >= 0) {
                Core.INSTANCE.turnOff(TunnelStatus.handle)
                TunnelStatus.setError(null)
            }
            scope.cancel()
        }
        super.onDestroy()
    }

    override fun onRevoke() {
        // Разрешение на VPN отозвали из системных настроек.
        scope.launch(block = ActionTask(this, null, 0))
    }

    /** Поднять (или пересоздать) туннель. При ошибке — прибираемся и показываем причину. */
    fun startTunnel() {
        // During a rebuild the state is not reset to CONNECTING, so the published status keeps its
        // current value.
        val rebuild = TunnelStatus.handle >= 0
        if (!rebuild) TunnelStatus.state.value = ConnectionInfo(ConnectionState.CONNECTING)

        try {
            val text = store.readFile("meridian.conf")
                ?: error("нет файла конфигурации — откройте Meridian")
            val c = ConfigStore(text)
            // The core receives the text produced by toText, not the raw file.
            val conf = c.toText()
            // establish returns null when the app has not been prepared for VPN, and the elvis
            // turns that into an error.
            val tun = configureBuilder(c).establish()
                ?: error("нет разрешения на VPN — откройте Meridian")

            // Пересоздание: старый экземпляр ядра гасим.
            if (rebuild) Core.INSTANCE.turnOff(TunnelStatus.handle)

            // detachFd hands ownership of the descriptor to the core, so the ParcelFileDescriptor
            // no longer closes it.
            val handle = Core.INSTANCE.turnOn(conf, tun.detachFd())
            // A negative handle means failure, and error throws an IllegalStateException that the
            // catch below handles, with the code in its message.
            if (handle < 0) error("ядро не поднялось ($handle)")
            protectSockets(handle)

            // The handle is recorded only after the core is up and its sockets are protected.
            TunnelStatus.handle = handle
            TunnelStatus.startedAt = System.currentTimeMillis()
            TunnelStatus.syncVisuals()
            val device = store.storedDevice()
            // Any previous watch task is cancelled before a new one is started, so only one watch
            // runs per handle; without a stored device no watch runs.
            watchJob?.cancel()
            if (device != null) {
                watchJob = scope.launch(block = WatchTask(handle, this, device, null))
            }

            // Only the first start launches polling and registers the callback, so a rebuild does
            // not register them twice.
            if (!rebuild) registerNetworkCallback()
            Log.i("MeridianTunnel", if (rebuild) "файл применён" else "туннель поднят")
        } catch (e: Exception) {
            Log.e("MeridianTunnel", "не поднялся", e)
            // This turns off whatever handle TunnelStatus still holds, which during a failed
            // rebuild is the previous core.
            if (TunnelStatus.handle >= 0) Core.INSTANCE.turnOff(TunnelStatus.handle)
            releaseResources()
            // Exceptions without a message fall back to toString.
            TunnelStatus.setError(e.message ?: e.toString())
            stopSelf()
        }
    }

    /** Основной сборщик TUN интерфейса (VpnService.Builder) */
    fun configureBuilder(c: ConfigStore): VpnService.Builder {
        val builder = Builder().setSession("Meridian")
        val mainSect = c.sections as List<String>
        findAll("Address", mainSect)
            .forEach { val cidr = parseCidr(it); builder.addAddress(cidr.first, cidr.second) }

        (c.values as List<List<String>>).flatMap { findAll("AllowedIPs", it) }
            .forEach { val cidr = parseCidr(it); builder.addRoute(cidr.first, cidr.second) }

        findAll("DNS", mainSect).forEach { builder.addDnsServer(it) }

        // Only the first MTU entry counts, and a missing or non-numeric value such as "abc" gives
        // 1280.
        builder.setMtu(findAll("MTU", mainSect).firstOrNull()?.toIntOrNull() ?: 1280)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // setMetered exists only from API 29.
            builder.setMetered(false)
        }

        (store.values as SharedPreferences).getStringSet("excludedApps", emptySet())!!.toSet().forEach { pkg ->
            try {
                builder.addDisallowedApplication(pkg)
            } catch (_: PackageManager.NameNotFoundException) {
                Log.i("MeridianTunnel", "нет приложения $pkg — пропускаем")
            }
        }

        return builder
    }

    /** Защищает сокеты ядра от попадания их в туннель */
    fun protectSockets(h: Int) {
        // A negative socket number means the core has no socket for that family, so nothing is
        // protected. The Boolean that protect returns is ignored.
        Core.INSTANCE.socketV4(h).run { if (this >= 0) this else null }
            ?.let(::protect)

        Core.INSTANCE.socketV6(h).run { if (this >= 0) this else null }
            ?.let(::protect)
    }

    /** Сверяет файл с сервером; если он сменился и туннель поднят — пересоздаёт туннель. */
    suspend fun monitorConfigChanges() {
        // Without a stored device no check is made.
        val device = store.storedDevice() ?: return
        try {
            val result = ApiClient.DEFAULT.loadConfig(store, device)
            if (!result.changed) return
            Log.i("MeridianTunnel", "файл на сервере сменился")

            // startTunnel handles its own errors, so only a failure of loadConfig reaches the
            // catch, and the running tunnel is left as it is.
            if (TunnelStatus.handle >= 0) startTunnel()
        } catch (e: Exception) {
            Log.w("MeridianTunnel", "сверка: ${e.message}")
        }
    }

    /**
     * Запускает опрос и подписывается на смену сети (с интернетом, не VPN).
     */
    fun registerNetworkCallback() {
        monitorJob = scope.launch(block = PollTask(this, null, 3))
        val cm = getSystemService(ConnectivityManager::class.java)!!
        NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
            .build()
            .let {
                // The watcher receives the time it was registered.
                val w = ConnectivityWatcher(System.currentTimeMillis(), this)
                cm.registerNetworkCallback(it, w)
                // The watcher is kept so that releaseResources can unregister it.
                this.networkCallback = w
            }
    }

    /** Снимает все ресурсы опроса и Connectivity */
    fun releaseResources() {
        watchJob?.cancel(); watchJob = null
        monitorJob?.cancel(); monitorJob = null
        pollJob?.cancel(); pollJob = null
        this.networkCallback?.run {
            // runCatching swallows the exception thrown when the callback is already unregistered.
            runCatching { getSystemService(ConnectivityManager::class.java)?.unregisterNetworkCallback(this) }
        }
        // Clearing the field makes repeated calls no-ops for the callback.
        this.networkCallback = null
    }

    var networkCallback: ConnectivityWatcher? = null

    companion object {
        @JvmStatic
        fun parseCidr(s: String): Pair<InetAddress, Int> {
            val slash = s.indexOf('/')
            // InetAddress.getByName throws UnknownHostException for input it cannot resolve, and
            // that exception propagates to startTunnel's catch.
            val addr = InetAddress.getByName(if (slash == -1) s else s.substring(0, slash))
            val defPrefix = if (addr.address.size == 4) 32 else 128
            val prefix = s.substringAfter('/', "").toIntOrNull() ?: defPrefix
            return Pair(addr, prefix)
        }

        const val defaultFlag = 0
    }
}
