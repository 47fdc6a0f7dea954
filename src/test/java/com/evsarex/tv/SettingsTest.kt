package com.evsarex.tv

import android.content.Intent
import android.view.KeyEvent
import android.view.View
import android.widget.Spinner
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import com.evsarex.tv.utils.SessionManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class SettingsTest : AppTestSupport() {
    private val app get() = RuntimeEnvironment.getApplication()
    private val session get() = SessionManager(app)

    /** Job 10: auto-start checkbox, aspect spinner, Close, Refresh reloads, Reset signs out. */
    @Test
    fun job10_settings() {
        val main = signedInXtream()
        fun openSettings() {
            main.press(KeyEvent.KEYCODE_BACK)
            main.v<View>(R.id.btnSettingsLayout).performClick()
            assertTrue(main.shown(R.id.settingsOverlay))
        }
        openSettings()
        main.v<View>(R.id.checkAutoStart).performClick()
        assertTrue(session.getAutoStart())
        main.v<Spinner>(R.id.aspectSpinner).setSelection(2)
        idle()
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_ZOOM, main.v<PlayerView>(R.id.videoView).resizeMode)
        main.v<View>(R.id.btnSettingsClose).performClick()
        assertFalse(main.shown(R.id.settingsOverlay))
        assertTrue(main.shown(R.id.masterMenu))
        main.press(KeyEvent.KEYCODE_BACK)

        openSettings()
        server.reset()
        main.v<View>(R.id.btnRefresh).performClick()
        assertFalse(main.shown(R.id.settingsOverlay))
        waitFor("reload") { main.signedIn() && server.requests.any { it.path!!.endsWith("get_live_streams") } }

        openSettings()
        main.v<View>(R.id.btnReset).performClick()
        assertTrue(main.shown(R.id.methodSelectionContainer))
        assertFalse(session.hasSession())
    }

    /** Job 12: the heartbeat goes every 3 minutes (to the portal for PIN sessions); a refusal signs out. */
    @Test
    fun job12_heartbeat() {
        val main = launch().get()
        main.signInPin("1234567890")
        waitFor("PIN sign-in") { main.signedIn() }
        server.reset()
        idle(180_000)
        waitFor("heartbeat") {
            server.requests.any { it.getHeader("Host") == "portal.example" && it.path == "/api/device/heartbeat/?pin=1234567890" }
        }
        idle(100)
        assertTrue(main.signedIn())

        session.setPin("1111111111")
        idle(180_000)
        waitFor("sign-out") { !main.signedIn() }
        assertEquals("LOGOUT", lastToast())
        assertFalse(session.hasSession())
    }

    /** Job 13: BootReceiver opens the launcher for the boot actions only when auto-start is on. */
    @Test
    fun job13_startAtBoot() {
        val receivers = app.packageManager.queryBroadcastReceivers(Intent("com.htc.intent.action.QUICKBOOT_POWERON"), 0)
        assertEquals(BootReceiver::class.java.name, receivers.single().activityInfo.name)
        BootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertNull(shadowOf(app).nextStartedActivity)
        session.setAutoStart(true)
        BootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        val started = shadowOf(app).nextStartedActivity
        assertEquals(SplashActivity::class.java.name, started.component?.className)
        assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }
}
