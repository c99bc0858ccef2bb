package com.zalratec.meridian

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowVpnService
import stubserver.StubServer
import unnamed.ConnectionState
import unnamed.TunnelStatus
import java.time.Duration

/** Test helper: MainActivity as a user sees it, its views found by their text. */
class Screen(intent: Intent? = null) {
    /**
     * setup takes the activity through create, start and resume.
     */
    val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    val activity: MainActivity get() = controller.get()

    /**
     * Depth first, each view before its children, which find and the tests' indexes rely on.
     */
    fun views(root: View = activity.window.decorView): List<View> =
        listOf(root) + if (root is ViewGroup) (0 until root.childCount).flatMap { views(root.getChildAt(it)) } else emptyList()

    fun texts(): List<String> = views().filterIsInstance<TextView>().map { it.text.toString() }

    /**
     * A substring match, so part of a line is enough.
     */
    fun has(text: String) = texts().any { text in it }

    /** Idles the main looper until [condition] holds (the stub service answers on other threads). */
    fun until(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10000
        while (true) {
            // Moving the main looper's clock on lets delays and posted work run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (condition()) return
            // On timeout the failure lists every text on the screen.
            if (System.currentTimeMillis() > deadline) fail("timed out on the screen: " + texts())
            Thread.sleep(20)
        }
    }

    fun waitFor(text: String) = until { has(text) }

    inline fun <reified T : View> find(text: String): T =
        views().filterIsInstance<T>().first { it is TextView && text in it.text.toString() }

    /** Clicks the view that shows [text], or the clickable row around it. */
    fun click(text: String) {
        var view: View = find<TextView>(text)
        // Walks up to the clickable row when the text itself has no listener.
        while (!view.hasOnClickListeners()) view = view.parent as View
        view.performClick()
        ShadowLooper.idleMainLooper()
    }

    private var service: ServiceController<TunnelService>? = null
    private var startId = 0

    /** Runs what the app asked of TunnelService, as Android would: one service, its commands in order. */
    fun runService() {
        val app = RuntimeEnvironment.getApplication()
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: return
            // One controller is reused, so later commands reach the same service instance.
            val controller = service ?: Robolectric.buildService(TunnelService::class.java, intent).create().also { service = it }
            // Each command gets the next start id, as Android gives them.
            controller.withIntent(intent).startCommand(0, ++startId)
        }
    }
}

/** The stub service, with the app pointed at it, the tunnel off and the VPN consent given. */
fun startStubServer(): StubServer = StubServer().also {
    System.setProperty("meridian.api", it.baseUrl)
    // Clears an error that an earlier test left in the shared status.
    TunnelStatus.setError(null)
    ShadowVpnService.setPrepareResult(null)
}

/** Waits up to 10 s for [condition], which another thread (the tunnel, the stub service) makes true. */
fun waitUntil(condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 10000
    // Returns quietly on timeout; the caller asserts afterwards.
    while (!condition() && System.currentTimeMillis() < deadline) Thread.sleep(20)
}

/** Waits for the tunnel, which TunnelService runs on its own thread, to reach [phase]. */
fun awaitTunnel(phase: ConnectionState) {
    waitUntil { TunnelStatus.state.value.phase == phase }
    // Gives a clear failure if the wait timed out.
    assertEquals(phase, TunnelStatus.state.value.phase)
}
