// Stand-in (see README, "Stand-ins"): edge-to-edge set-up by API level, and the view-tree owner lookups.
@file:Suppress("DEPRECATION")

package unnamed

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Color
import android.os.Build
import android.view.View
import android.view.Window
import android.view.WindowManager
import com.zalratec.meridian.R

/** Night theme on, by the resources' uiMode. */
class DarkModeDetector(private val kind: Byte) : (Resources) -> Boolean {
    override fun invoke(res: Resources) = res.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
}

class BarStyle(@JvmField val lightScrim: Int, @JvmField val darkScrim: Int, @JvmField val detector: (Resources) -> Boolean) {
    fun scrim(isDark: Boolean) = if (isDark) darkScrim else lightScrim
}

object EdgeToEdgeSupport {
    @JvmField val LIGHT = 0xe6FFFFFF.toInt()
    @JvmField val DARK = 0x801b1b1b.toInt()
    @JvmField var impl: EdgeImpl? = null
}

/** API 26-27: decor laid out under the bars, scrim colours, light-bar flags. */
open class EdgeImpl {
    open fun setUp(statusBarStyle: BarStyle, navigationBarStyle: BarStyle, window: Window, view: View,
                   statusBarIsDark: Boolean, navigationBarIsDark: Boolean) {
        var flags = view.systemUiVisibility and (View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR).inv()
        if (!statusBarIsDark) flags = flags or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        if (!navigationBarIsDark) flags = flags or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) window.setDecorFitsSystemWindows(false)
        else flags = flags or View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
        view.systemUiVisibility = flags
        barColours(window, statusBarStyle.scrim(statusBarIsDark), navigationBarStyle.scrim(navigationBarIsDark))
    }

    protected open fun barColours(window: Window, status: Int, navigation: Int) {
        window.statusBarColor = status
        window.navigationBarColor = navigation
    }

    open fun configure(window: Window) {}
}

/** API 28: content may go under a short-edge display cutout. */
open class EdgeImpl28 : EdgeImpl() {
    override fun configure(window: Window) {
        window.attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
    }
}

/** API 29: transparent bars; the system keeps the navigation bar readable. */
open class EdgeImpl29 : EdgeImpl28() {
    override fun barColours(window: Window, status: Int, navigation: Int) {
        super.barColours(window, Color.TRANSPARENT, Color.TRANSPARENT)
        contrast(window)
    }

    protected fun contrast(window: Window) {
        window.isStatusBarContrastEnforced = false
        // Always true here; androidx enforces navigation-bar contrast only for an auto style, not
        // for a fixed light or dark one.
        window.isNavigationBarContrastEnforced = true
    }
}

/** API 30: content may go under any cutout. */
open class EdgeImpl30 : EdgeImpl29() {
    override fun configure(window: Window) {
        window.attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
    }
}

/** API 35: edge to edge is enforced by the system; bar colours are left alone (ignored there). */
open class EdgeImpl35 : EdgeImpl30() {
    override fun barColours(window: Window, status: Int, navigation: Int) = contrast(window)
}

/** Applies the bar styles with the dark flags their detectors give for the current resources. */
class SetupRunnable(
    private val impl: EdgeImpl,
    private val statusBarStyle: BarStyle,
    private val navigationBarStyle: BarStyle,
    private val activity: Activity,
    private val decorView: View,
) : Runnable {
    override fun run() {
        val resources = decorView.resources
        impl.setUp(statusBarStyle, navigationBarStyle, activity.window, decorView,
            statusBarStyle.detector(resources), navigationBarStyle.detector(resources))
    }
}

/** Hidden child of the decor view that applies the set-up again when the configuration changes. */
class ProbeView(private val setupRunnable: SetupRunnable, context: Context) : View(context) {
    override fun onConfigurationChanged(newConfig: Configuration?) {
        super.onConfigurationChanged(newConfig)
        setupRunnable.run()
    }
}

private fun findTag(view: View, id: Int): Any? =
    generateSequence(view) { it.parent as? View }.firstNotNullOfOrNull { it.getTag(id) }

object ViewTreeLifecycleOwners { @JvmStatic fun get(view: View): Any? = findTag(view, R.id.view_tree_lifecycle_owner) }

object ViewTreeViewModelStoreOwners { @JvmStatic fun get(view: View): Any? = findTag(view, R.id.view_tree_view_model_store_owner) }

object ViewTreeSavedStateOwners { @JvmStatic fun get(view: View): Any? = findTag(view, R.id.view_tree_saved_state_registry_owner) }
