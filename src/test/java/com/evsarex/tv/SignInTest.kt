package com.evsarex.tv

import android.view.View
import android.widget.TextView
import com.evsarex.tv.utils.SessionManager
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

class SignInTest : AppTestSupport() {
    private val session get() = SessionManager(RuntimeEnvironment.getApplication())

    /** Job 2: account check, categories and streams loaded, session saved, first channel played. */
    @Test
    fun job2_xtreamSignIn() {
        val main = signedInXtream()
        assertEquals(SessionManager.LoginMethod.XTREAM, session.getLoginMethod())
        assertEquals(server.httpBase, session.getServerUrl())
        assertEquals(listOf("Favorite", "All", "News", "Sports", "Movies"), main.rows(R.id.categoryList))
        assertTrue(server.requests.filter { it.path!!.startsWith("/player_api.php") }.all { it.getHeader("X-Device-ID") != null })
        waitFor("first channel") { streamPaths().firstOrNull() == "/live/demo/demo1234/101.m3u8" }
    }

    @Test
    fun xtreamFormChecksFieldsAndServer() {
        val main = launch().get()
        main.signInXtream("", "", "")
        assertTrue(main.shown(R.id.serverErrorText) && main.shown(R.id.userErrorText) && main.shown(R.id.passErrorText))
        main.v<TextView>(R.id.serverInput).text = "ftp://tv.example"
        assertFalse(main.shown(R.id.serverErrorText))
        main.signInXtream("ftp://tv.example", "demo", "demo1234")
        assertEquals(main.getString(R.string.error_invalid_server), main.text(R.id.serverErrorText))
        assertTrue(main.shown(R.id.serverErrorText) && !main.shown(R.id.userErrorText))
        idle(100)
        assertTrue(server.requests.isEmpty())
    }

    @Test
    fun xtreamRefusalsShowTheirMessage() {
        val main = launch().get()
        fun refusal(user: String, pass: String): String? {
            ShadowToast.reset()
            main.signInXtream(server.httpBase, user, pass)
            waitFor("refusal of $user") { lastToast() != null }
            assertTrue(main.v<View>(R.id.loginBtn).isEnabled)
            return lastToast()
        }
        assertEquals("Invalid, inactive, or expired account", refusal("demo", "wrong"))
        assertEquals("Invalid, inactive, or expired account", refusal("lapsed", "lapsed1234"))
        OkHttpClient().newCall(Request.Builder().url("${server.httpBase}/player_api.php?username=solo&password=solo1234")
            .header("X-Device-ID", "another-device").build()).execute().close()
        assertEquals("This account is already in use on 1 device(s)", refusal("solo", "solo1234"))
        assertFalse(session.hasSession())
    }

    /** Job 3: only 10 digits enable Continue; the playlists load in order; the XMLTV guide loads. */
    @Test
    fun job3_pinSignIn() {
        val main = launch().get()
        main.v<View>(R.id.btnPinLogin).performClick()
        main.v<TextView>(R.id.pinInput).text = "12345"
        assertTrue(main.shown(R.id.pinErrorText))
        assertFalse(main.v<View>(R.id.pinLoginBtn).isEnabled)
        main.v<TextView>(R.id.pinInput).text = "1234567890"
        assertFalse(main.shown(R.id.pinErrorText))
        main.v<View>(R.id.pinLoginBtn).performClick()
        waitFor("PIN sign-in") { main.signedIn() }
        waitFor("guide") { server.requests.any { it.path == "/epg/guide.xml.gz" } }
        val paths = server.requests.map { it.path!! }
        assertEquals(listOf("/player_api.php?username=1234567890", "/playlist/news.m3u", "/playlist/sports.m3u"), paths.take(3))
        assertEquals("1234567890", session.getPin())
        assertEquals(listOf("Favorite", "All", "News", "Sports", "Movies"), main.rows(R.id.categoryList))
        idle(500)
        main.press(android.view.KeyEvent.KEYCODE_DPAD_DOWN)
        assertTrue(main.shown(R.id.epgContainer))
        assertTrue(main.text(R.id.currentProgramTitle) in listOf("City Desk", "Traffic and Weather"))
    }

    @Test
    fun expiredAndInvalidPinsAreRefused() {
        val main = launch().get()
        main.signInPin("9999999999")
        waitFor("expired") { lastToast() == "This PIN has expired" }
        main.v<TextView>(R.id.pinInput).text = "1111111111"
        main.v<View>(R.id.pinLoginBtn).performClick()
        waitFor("invalid") { lastToast() == "This PIN is not valid" }
        assertFalse(main.signedIn())
    }

    /** Job 4: the saved session signs in at start; a refused one is cleared and says so. */
    @Test
    fun job4_autoSignIn() {
        session.savePinSession("5555555555")
        val main = launch().get()
        assertFalse(main.shown(R.id.methodSelectionContainer))
        waitFor("auto sign-in") { main.signedIn() }

        session.saveXtreamSession(server.httpBase, "demo", "wrong")
        val refused = launch().get()
        waitFor("refusal") { lastToast() == refused.getString(R.string.saved_session_invalid) }
        assertFalse(session.hasSession())
        assertTrue(refused.shown(R.id.methodSelectionContainer))
    }

    /** A saved session whose server can't be reached stays saved, and the error says so. */
    @Test
    fun unreachableServerKeepsTheSavedSession() {
        val closedPort = java.net.ServerSocket(0).use { it.localPort }
        session.saveXtreamSession("http://127.0.0.1:$closedPort", "demo", "demo1234")
        val main = launch().get()
        waitFor("connection error") { lastToast() == "Unable to connect to the server" }
        assertTrue(session.hasSession())
        assertTrue(main.shown(R.id.methodSelectionContainer))
    }
}
