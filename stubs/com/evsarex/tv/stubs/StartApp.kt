// Stand-in for an Android TV device: the start runs the app as Android would, under Robolectric. It registers the
// AndroidKeyStore stand-in, starts the stand-in IPTV server, opens the launcher activity, prints what the screen
// shows and writes target/start-screen.png. Run it with: mvn -q test-compile exec:exec@start
package com.evsarex.tv.stubs

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import java.io.File
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television")
class StartApp {
    @Test
    fun start() {
        AndroidKeyStoreStub.install()
        val server = StubIptvServer.start()
        println("Stand-in IPTV server: Xtream API at ${server.httpBase}, PIN server and portal on https port 443")
        val context = RuntimeEnvironment.getApplication()
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.packageName)
        val launcher = context.packageManager.queryIntentActivities(launch, 0).first().activityInfo
        println("Launcher: ${launcher.name}")
        launch.setClassName(context, launcher.name)
        Robolectric.buildActivity(Class.forName(launcher.name).asSubclass(android.app.Activity::class.java), launch).setup()
        // Robolectric only records the intent that the launcher activity started, so the next
        // activity is built here by hand, where a device would open it.
        val next = shadowOf(context).nextStartedActivity
        val activity = Robolectric.buildActivity(Class.forName(next.component!!.className).asSubclass(android.app.Activity::class.java), next)
            .setup().get()
        // Work posted to the main looper waits until this call runs it, where a device's looper
        // runs it by itself.
        shadowOf(Looper.getMainLooper()).idle()
        println("Screen of ${activity.javaClass.simpleName}:")
        printTexts(activity.window.decorView, "  ")
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/start-screen.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${file.absolutePath}")
    }

    private fun printTexts(view: View, indent: String) {
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotBlank()) println("$indent${view.javaClass.simpleName}: ${view.text}")
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i), indent)
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(StartApp::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
