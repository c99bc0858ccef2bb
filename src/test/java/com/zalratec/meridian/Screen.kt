package com.zalratec.meridian

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowLooper

/** Test helper: MainActivity as a user sees it, its views found by their text. */
class Screen(intent: Intent? = null) {
    val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    val activity: MainActivity get() = controller.get()

    fun views(root: View = activity.window.decorView): List<View> =
        listOf(root) + if (root is ViewGroup) (0 until root.childCount).flatMap { views(root.getChildAt(it)) } else emptyList()

    fun texts(): List<String> = views().filterIsInstance<TextView>().map { it.text.toString() }

    fun has(text: String) = texts().any { text in it }

    /** Idles the main looper until [condition] holds (the stub service answers on other threads). */
    fun until(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 5000
        while (true) {
            ShadowLooper.idleMainLooper()
            if (condition()) return
            if (System.currentTimeMillis() > deadline) fail("timed out on the screen: " + texts())
            Thread.sleep(20)
        }
    }

    fun waitFor(text: String) = until { has(text) }

    inline fun <reified T : View> find(text: String): T =
        views().filterIsInstance<T>().first { it is TextView && text in it.text.toString() }

    fun click(text: String) {
        find<TextView>(text).performClick()
        ShadowLooper.idleMainLooper()
    }
}
