package com.evsarex.tv

import android.content.Context
import android.media.AudioManager
import android.os.SystemClock
import android.text.InputType
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import androidx.media3.ui.PlayerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class PlaybackTest : AppTestSupport() {
    /** Job 6: the channel plays with its headers; loading shows; pause and resume; zapping; the last channel comes back. */
    @Test
    fun job6_play() {
        val controller = launch()
        val main = controller.get()
        main.signInXtream(server.httpBase, "demo", "demo1234")
        waitFor("buffering") { main.shown(R.id.playerLoading) }
        waitFor("World News in ExoPlayer, by its segments") { streamPaths().any { it.startsWith("/live/demo/demo1234/101/") } }
        val player = main.v<PlayerView>(R.id.videoView).player!!
        controller.pause()
        assertFalse(player.playWhenReady)
        controller.resume()
        assertTrue(player.playWhenReady)
        server.reset()
        main.press(KeyEvent.KEYCODE_DPAD_DOWN)
        waitFor("City News with its headers") {
            server.requests.any {
                it.path!!.startsWith("/live/demo/demo1234/102.ts") &&
                    it.getHeader("User-Agent") == "CityPlayer/2.1" && it.getHeader("Referer") == "http://city.example/"
            }
        }
        server.reset()
        main.press(KeyEvent.KEYCODE_CHANNEL_UP)
        waitFor("World News again") { "/live/demo/demo1234/101.m3u8" in streamPaths() }
        main.press(KeyEvent.KEYCODE_DPAD_UP)
        waitFor("Movie Classics, the last of the list") { "/live/demo/demo1234/301.ts" in streamPaths() }

        server.reset()
        val next = launch().get()
        waitFor("auto sign-in") { next.signedIn() }
        waitFor("the last channel") { streamPaths().firstOrNull() == "/live/demo/demo1234/301.ts" }
    }

    /** Job 7: now and next from get_short_epg for the playing Xtream channel. */
    @Test
    fun job7_programmeGuide() {
        val main = signedInXtream()
        waitFor("guide") { main.shown(R.id.epgContainer) }
        assertTrue(server.requests.any { it.requestUrl?.queryParameter("stream_id") == "101" })
        val titles = listOf("Morning Report", "World Headlines", "Business Today")
        val slot = (System.currentTimeMillis() / 1_800_000 % 3).toInt()
        assertEquals(titles[slot], main.text(R.id.currentProgramTitle))
        assertTrue(main.text(R.id.nextProgramTitle).startsWith("Next: ${titles[(slot + 1) % 3]}"))
    }

    /** Job 14: a tap toggles the overlay, drags set brightness and volume, volume keys, show/hide password. */
    @Test
    fun job14_touchAndKeys() {
        val main = launch().get()
        main.v<View>(R.id.btnXtreamLogin).performClick()
        main.v<View>(R.id.btnShowHidePass).performClick()
        assertEquals(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, main.v<EditText>(R.id.passInput).inputType)
        assertEquals(main.getString(R.string.desc_hide_password), main.v<View>(R.id.btnShowHidePass).contentDescription)
        main.v<View>(R.id.btnShowHidePass).performClick()
        assertEquals(main.getString(R.string.desc_show_password), main.v<View>(R.id.btnShowHidePass).contentDescription)
        main.press(KeyEvent.KEYCODE_BACK)
        main.signInXtream(server.httpBase, "demo", "demo1234")
        waitFor("sign-in") { main.signedIn() }

        val video = main.v<View>(R.id.videoView)
        var time = SystemClock.uptimeMillis()
        fun gesture(x: Float, vararg ys: Float) {
            val down = time
            ys.forEachIndexed { i, y ->
                val action = when (i) { 0 -> MotionEvent.ACTION_DOWN; ys.size - 1 -> MotionEvent.ACTION_UP; else -> MotionEvent.ACTION_MOVE }
                video.dispatchTouchEvent(MotionEvent.obtain(down, time, action, x, y, 0))
                time += 20
            }
            idle(400)
            time = SystemClock.uptimeMillis()
        }
        gesture(100f, 200f, 200f)
        assertTrue(main.shown(R.id.uiOverlay))
        gesture(100f, 200f, 200f)
        assertFalse(main.shown(R.id.uiOverlay))

        gesture(40f, 400f, 300f, 200f, 200f)
        assertTrue(main.window.attributes.screenBrightness > 0.5f)
        val audio = main.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0)
        gesture(280f, 400f, 300f, 200f, 200f)
        assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        main.press(KeyEvent.KEYCODE_VOLUME_DOWN)
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
    }
}
