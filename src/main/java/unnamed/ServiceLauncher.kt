/*
 * Sends an action string to TunnelService by starting it with an explicit Intent that carries the
 * action.
 */
package unnamed

import android.content.Context
import android.content.Intent
import com.zalratec.meridian.TunnelService

object ServiceLauncher {
    /** Starts TunnelService with [action]. */
    @JvmStatic
    fun start(context: Context, action: String) {
        context.startService(Intent(context, TunnelService::class.java).setAction(action))
    }
}
