package unnamed

import android.content.Context
import android.content.Intent

object ServiceLauncher {
    /** Starts TunnelService with [action]. */
    @JvmStatic
    fun start(context: Context, action: String) {
        context.startService(Intent(action).setClassName(context, "com.zalratec.meridian.TunnelService"))
    }
}
