/*
 * Follows the launch path under Robolectric: the launcher intent resolves to SplashActivity, which
 * starts MainActivity and finishes itself, and MainActivity, built from the intent that was
 * started, shows the sign-in method container with its subtitle.
 */
package com.evsarex.tv

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class StartTest : AppTestSupport() {
    /** Job 1: the launcher opens MainActivity, which shows the sign-in method choice. */
    @Test
    fun launcherOpensMainActivityWithMethodChoice() {
        val app = RuntimeEnvironment.getApplication()
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        // single() fails the test if no activity, or more than one, answers the launcher intent.
        val launcher = app.packageManager.queryIntentActivities(launch, 0).single().activityInfo.name
        assertEquals(SplashActivity::class.java.name, launcher)
        val splash = Robolectric.buildActivity(SplashActivity::class.java, launch).setup().get()
        // Robolectric only records the intent that was started instead of opening it, so
        // MainActivity is built from it by hand below.
        val next = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component?.className)
        assertTrue(splash.isFinishing)

        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        assertTrue(main.shown(R.id.methodSelectionContainer))
        assertEquals(main.getString(R.string.choose_signin_method), main.text(R.id.loginSubtitle))
    }
}
