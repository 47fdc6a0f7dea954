package com.evsarex.tv

import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.platform.app.InstrumentationRegistry
import com.evsarex.tv.stubs.AndroidKeyStoreStub
import com.evsarex.tv.stubs.StubIptvServer
import java.time.Duration
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

/** Drives MainActivity as a user would, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTestSupport {
    lateinit var server: StubIptvServer
    private val launched = mutableListOf<ActivityController<MainActivity>>()

    @Before
    fun startStubs() {
        AndroidKeyStoreStub.install()
        server = StubIptvServer.start()
        server.reset()
    }

    /** Out of touch mode, as on a TV driven by a remote. */
    fun launch(): ActivityController<MainActivity> {
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
        return Robolectric.buildActivity(MainActivity::class.java).setup().also(launched::add)
    }

    /** Destroyed activities release their players, which would go on asking for streams. */
    @After
    fun closeActivities() = launched.forEach { it.pause().stop().destroy() }

    /** Lets OkHttp and ExoPlayer threads hand their results to the main thread. */
    fun waitFor(what: String, timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val end = System.nanoTime() + timeoutMs * 1_000_000
        while (!condition() && System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(5)
        }
        assertTrue("timed out waiting for $what", condition())
    }

    fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    fun <T : View> MainActivity.v(id: Int): T = findViewById(id)

    fun MainActivity.text(id: Int): String = v<TextView>(id).text.toString()

    fun MainActivity.shown(id: Int): Boolean = v<View>(id).visibility == View.VISIBLE

    fun lastToast(): String? = ShadowToast.getTextOfLatestToast()

    fun MainActivity.signInXtream(server: String, user: String, pass: String) {
        v<View>(R.id.btnXtreamLogin).performClick()
        v<TextView>(R.id.serverInput).text = server
        v<TextView>(R.id.userInput).text = user
        v<TextView>(R.id.passInput).text = pass
        v<View>(R.id.loginBtn).performClick()
    }

    fun MainActivity.signInPin(pin: String) {
        v<View>(R.id.btnPinLogin).performClick()
        v<TextView>(R.id.pinInput).text = pin
        v<View>(R.id.pinLoginBtn).performClick()
    }

    fun MainActivity.signedIn(): Boolean = !shown(R.id.loginLayout)

    fun MainActivity.press(keyCode: Int) {
        dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, keyCode))
        dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, keyCode))
        idle(200)
    }

    /** Lays the list out on an 800 x 1200 screen, so its rows exist as children. */
    fun RecyclerView.layOut() {
        measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY))
        layout(0, 0, 800, 1200)
    }

    /** The names shown in a list's laid-out rows. */
    fun MainActivity.rows(id: Int): List<String> {
        val list = v<RecyclerView>(id).apply { layOut() }
        return (0 until list.childCount).map {
            val row = list.getChildAt(it)
            (row.findViewById<TextView>(R.id.channelName) ?: row.findViewById(R.id.categoryName)).text.toString()
        }
    }

    /** Stream requests since the last reset, as paths without query. */
    fun streamPaths(): List<String> = server.requests.mapNotNull { it.requestUrl?.encodedPath }.filter { it.startsWith("/live/") || it.startsWith("/stream/") }

    fun signedInXtream(): MainActivity = launch().get().apply {
        signInXtream(server.httpBase, "demo", "demo1234")
        waitFor("Xtream sign-in") { signedIn() }
    }
}
