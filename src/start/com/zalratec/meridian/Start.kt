/*
 * Runs the app's main screen once against a local stub service and reports what it shows. It sets
 * the service address, optionally stores a device token, and builds MainActivity with the demo
 * extras. It then pumps the main looper for about two seconds so answers from the stub's threads
 * get handled. Afterwards it prints every visible text, renders the window into a PNG, and tears
 * down the activity and then the server.
 */
package com.zalratec.meridian

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import stubserver.StubServer
import java.io.File

/**
 * The start, not a test: runs MainActivity in Robolectric against the stub service, prints the
 * screen's visible texts and saves target/meridian.png. Options (system properties): device=<label>
 * stores a new device of the stub service; demo=true, signedOut=true, variant=pairing|exhausted are
 * MainActivity's demo extras.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp")
class Start {
    /**
     * Only the test annotation makes the JUnit runner invoke this method.
     */
    @Test
    fun start() {
        val server = StubServer()
        // Set before the activity is built, so its first requests already go to the stub service.
        System.setProperty("meridian.api", server.baseUrl)
        val app = RuntimeEnvironment.getApplication()
        System.getProperty("device")?.let {
            // Writes the token to files/meridian/device-code, the file the other tests also use to
            // give the app a stored device.
            File(app.filesDir, "meridian").apply { mkdirs() }.resolve("device-code").writeText(server.addDevice(it).token)
        }
        val intent = Intent(app, MainActivity::class.java)
            .putExtra("demo", System.getProperty("demo") == "true")
            .putExtra("signedOut", System.getProperty("signedOut") == "true")
            .putExtra("variant", System.getProperty("variant"))
        // setup() takes the activity through create, start and resume.
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        // Gives the stub service two seconds to answer.
        repeat(100) {
            // Each round moves the looper's clock 20 ms and sleeps 20 ms of real time for the
            // stub's threads: 100 rounds is 2 s of both.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(20)
        }
        val root = controller.get().window.decorView
        fun visible(view: View): List<String> = when {
            // A hidden view hides its whole subtree, so its children are never visited.
            view.visibility != View.VISIBLE -> emptyList()
            // Buttons and text fields are TextView subclasses, so their texts are printed too.
            view is TextView -> listOf(view.text.toString())
            view is android.view.ViewGroup -> (0 until view.childCount).flatMap { visible(view.getChildAt(it)) }
            else -> emptyList()
        }
        visible(root).filter { it.isNotBlank() }.forEach { println(it) }
        // The size comes from the laid-out decor view, set by the w400dp-h800dp qualifier.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/meridian.png")
        // PNG is lossless, so the quality argument of 100 has no effect.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: " + file.absolutePath)
        // The activity is shut down before the server, so it is not left polling a stopped
        // service.
        controller.pause().stop().destroy()
        server.stop()
    }
}
