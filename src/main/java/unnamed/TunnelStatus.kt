package unnamed

import android.net.ConnectivityManager
import android.net.Network
import android.util.Log
import com.zalratec.meridian.Core
import com.zalratec.meridian.TunnelService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlin.coroutines.Continuation

/** The tunnel's phase; the ordinals are what the status screen colours by. */
enum class ConnectionState { IDLE, CONNECTING, CONNECTED, ERROR }

/** What the tunnel shows: its phase, connected since when, and the error that stopped it. */
class ConnectionInfo(
    @JvmField val phase: ConnectionState,
    @JvmField val since: Long? = null,
    @JvmField val error: String? = null
) {
    /** The form MainActivity's demo builds; the counters and [defaults] mask are not kept. */
    constructor(phase: ConnectionState, since: Long?, error: String?, rxBytes: Long, txBytes: Long, extra: Any?, defaults: Int) :
        this(phase, since, error)
}

/** The running tunnel, shared by TunnelService and the screens. */
object TunnelStatus {
    /** The engine's handle, -1 when off. */
    @JvmField @Volatile var handle = -1
    /**
     * Epoch milliseconds: syncVisuals hands it on as the connected-since time, and the screen
     * subtracts it from the current time.
     */
    @JvmField @Volatile var startedAt = 0L
    @JvmField val state = ObservableValue(ConnectionInfo(ConnectionState.IDLE))

    /** Marks the tunnel off: idle after a clean stop (null), else the error with its [message]. */
    @JvmStatic
    fun setError(message: String?) {
        // The handle is cleared before the state is published, so observers already see -1.
        handle = -1
        state.value = if (message == null) ConnectionInfo(ConnectionState.IDLE) else ConnectionInfo(ConnectionState.ERROR, error = message)
    }

    @JvmStatic
    fun syncVisuals() {
        // Always reports CONNECTED, with startedAt as the start time.
        state.value = ConnectionInfo(ConnectionState.CONNECTED, startedAt)
    }
}

/** TunnelService's actions: 3 connect, 2 reload a running tunnel, 1 disconnect, 0 permission revoked. */
class ActionTask(private val service: TunnelService, continuation: Continuation<*>?, private val kind: Int) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        when (kind) {
            3 -> service.startTunnel()
            // A reload does nothing unless a tunnel is running.
            2 -> if (TunnelStatus.handle >= 0) service.startTunnel()
            else -> {
                // Every kind other than 3 and 2 ends up here: the engine is turned off if running,
                // then resources are released, the state goes idle and the service stops.
                if (TunnelStatus.handle >= 0) Core.INSTANCE.turnOff(TunnelStatus.handle)
                service.releaseResources()
                TunnelStatus.setError(null)
                // Only a disconnect (kind 1) tells the service that the device was released; a
                // revoked permission (kind 0) does not.
                if (kind == 1) service.store.storedDevice()?.let { ApiClient.DEFAULT.notifyRelease(it) }
                service.stopSelf()
            }
        }
    }
}

/** Checks the config on the service every minute while the tunnel runs. */
class PollTask(private val service: TunnelService, continuation: Continuation<*>?, kind: Int) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        while (true) {
            // The first check comes a minute after start. The loop ends only by cancellation or a
            // thrown exception.
            delay(60_000L)
            service.monitorConfigChanges()
        }
    }
}

/**
 * Follows the engine for [handle] once a second and tells the service that the device connected
 * once the tunnel has a handshake.
 */
class WatchTask(
    private val handle: Int,
    private val service: TunnelService,
    private val device: PairingToken,
    continuation: Continuation<*>?
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        while (true) {
            // When the engine has no config for this handle, the watch ends.
            val engine = Core.INSTANCE.getConfig(handle) ?: return
            // The engine's key=value dump is scanned. A missing or unreadable handshake time
            // counts as 0, meaning no handshake yet.
            val handshake = engine.lineSequence().firstOrNull { it.startsWith("last_handshake_time_sec=") }
                ?.substringAfter('=')?.toLongOrNull() ?: 0L
            if (handshake > 0) {
                try {
                    ApiClient.DEFAULT.appConnected(device)
                    // Reported once. A failed report is logged, then retried after another second.
                    return
                } catch (e: Exception) {
                    Log.w("MeridianTunnel", "app-connected: ${e.message}")
                }
            }
            delay(1000L)
        }
    }
}

/** Asks the engine to handshake again when the device moves to another network after [startTime]. */
class ConnectivityWatcher(private val startTime: Long, private val service: TunnelService) : ConnectivityManager.NetworkCallback() {
    /**
     * The last network reported as available; null until the first one arrives.
     */
    private var current: Network? = null

    override fun onAvailable(network: Network) {
        val previous = current
        current = network
        // The first network is the one the tunnel started on, not a change.
        if (previous == null || previous == network || TunnelStatus.handle < 0) return
        Log.i("MeridianTunnel", "сеть сменилась через ${(System.currentTimeMillis() - startTime) / 1000} с")
        // Uses the current handle, not the one the watch started with.
        Core.INSTANCE.bump(TunnelStatus.handle)
    }
}
