/*
 * Plays channels through PlayerManager against the shared test server and reads the server's
 * request log. One test checks that a channel's headers reach the HLS segment requests, whether
 * HLS comes from the declared format or the extension, and that DRM settings land on the media
 * item. The other checks that a stream which can't be played moves to the VideoView fallback with
 * the same URL and headers, and that stop hides it again.
 */
package com.evsarex.tv.utils

import android.net.Uri
import android.view.View
import android.widget.ProgressBar
import android.widget.VideoView
import androidx.media3.common.C
import androidx.media3.ui.PlayerView
import com.evsarex.tv.AppTestSupport
import com.evsarex.tv.model.Channel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.util.ReflectionHelpers

class PlayerManagerTest : AppTestSupport() {
    /**
     * JUnit builds a new instance for each test, so each test gets fresh views and a fresh
     * manager.
     */
    private val activity = Robolectric.buildActivity(android.app.Activity::class.java).setup().get()
    private val loading = ProgressBar(activity)
    private val playerView = PlayerView(activity)
    private val fallback = VideoView(activity)
    private val manager = PlayerManager(activity, loading)

    /**
     * A licence URL is set only when a DRM type is given.
     */
    private fun channel(path: String, format: String?, headers: Map<String, String> = emptyMap(), drmType: String? = null, extension: String? = null) =
        Channel("id", "Name", server.httpBase + path, null, "G", null, format = format, extension = extension, headers = headers,
            drmType = drmType, drmLicenseUrl = drmType?.let { "https://lic.example/" }, drmKeyRequestHeaders = mapOf("T" to "1"),
            drmClearKeys = null, epgChannelId = null)

    @Before
    fun attach() = manager.attachViews(playerView, fallback)

    @After
    fun tearDown() = manager.release()

    @Test
    fun headersAndFormatReachTheServer() {
        manager.play(channel("/stream/201.m3u8", "hls", mapOf("Cookie" to "session=s1")))
        // The server's playlist lists its segments relative to itself, so requests under
        // /stream/201/ are segment fetches and must carry the cookie.
        waitFor("HLS segments with the cookie") { server.requests.any { it.path!!.startsWith("/stream/201/") && it.getHeader("Cookie") == "session=s1" } }
        assertEquals(View.VISIBLE, loading.visibility)
        manager.play(channel("/stream/101.m3u8", null, mapOf("User-Agent" to "UA/1"), drmType = "widevine", extension = "m3u8"))
        // Read straight after play, without waiting: the DRM settings are expected on the media
        // item at once.
        val drm = playerView.player!!.currentMediaItem!!.localConfiguration!!.drmConfiguration!!
        assertEquals(listOf(C.WIDEVINE_UUID, Uri.parse("https://lic.example/"), mapOf("T" to "1")),
            listOf(drm.scheme, drm.licenseUri, drm.licenseRequestHeaders))
        // No format, so HLS by the extension: the playlist's segments are asked for with the headers.
        waitFor("HLS segments by extension") { server.requests.any { it.path!!.startsWith("/stream/101/") && it.getHeader("User-Agent") == "UA/1" } }
        assertEquals(View.GONE, fallback.visibility)
    }

    @Test
    fun unplayableStreamMovesToTheFallbackWithUrlAndHeaders() {
        val missing = channel("/stream/301.ts", "mpegts", mapOf("User-Agent" to "UA/9"))
        manager.play(missing)
        waitFor("fallback") { fallback.visibility == View.VISIBLE }
        assertEquals(View.GONE, loading.visibility)
        assertTrue(server.requests.isNotEmpty() && server.requests.all { it.getHeader("User-Agent") == "UA/9" })
        // VideoView has no public getter for its URI and headers, so its private fields are read
        // through reflection.
        assertEquals(Uri.parse(missing.url), ReflectionHelpers.getField<Uri>(fallback, "mUri"))
        assertEquals(missing.headers, ReflectionHelpers.getField<Map<String, String>>(fallback, "mHeaders"))
        manager.stop()
        assertEquals(View.GONE, fallback.visibility)
    }
}
