/*
 * Runs PlaylistManager against a MockWebServer whose queued answers go out one per request, in
 * order, so each case queues exactly what its calls take. Callback results land on one queue, a
 * Triple on success and a String on error, and each check waits up to five seconds. The tests
 * cover Xtream refusals and HTTP codes, category and stream parsing, dropping of late results, PIN
 * sign-in with several sources, and heartbeat answers.
 */
package com.evsarex.tv.utils

import com.evsarex.tv.model.Channel
import com.evsarex.tv.stubs.AndroidKeyStoreStub
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PlaylistManagerTest {
    private val web = MockWebServer()
    private val results = LinkedBlockingQueue<Any>()
    private lateinit var manager: PlaylistManager
    private val callback = object : PlaylistManager.PlaylistCallback {
        override fun onSuccess(channels: List<Channel>, categories: List<String>, epgUrl: String?) {
            results.put(Triple(channels, categories, epgUrl))
        }
        override fun onError(message: String) {
            results.put(message)
        }
    }

    @Before
    fun setUp() {
        AndroidKeyStoreStub.install()
        web.start()
        // The PIN server's fixed name is sent to the local server.
        val client = OkHttpClient.Builder().addInterceptor { chain ->
            val url = chain.request().url.newBuilder().scheme("http").host(web.hostName).port(web.port).build()
            chain.proceed(chain.request().newBuilder().url(url).build())
        }.build()
        manager = PlaylistManager(client, DeviceManager(RuntimeEnvironment.getApplication()))
    }

    @After
    fun tearDown() = web.shutdown()

    /**
     * An error String here fails the test with a ClassCastException.
     */
    @Suppress("UNCHECKED_CAST")
    private fun success(result: Any?) = result as Triple<List<Channel>, List<String>, String?>

    private fun json(body: String, code: Int = 200) = web.enqueue(MockResponse().setResponseCode(code).setBody(body))
    private fun xtream(): Any {
        manager.fetchXtreamData(web.url("/").toString(), "u", "p", callback)
        return results.poll(5, TimeUnit.SECONDS)!!
    }

    @Test
    fun xtreamRefusalsAndHttpErrors() {
        // Each body answers the sign-in call alone. A message field is shown when given; auth 1
        // with an EXPIRED status, and a body that isn't JSON, both give the generic account
        // message; auth 0 with Max Connections Reached gives the device-limit text.
        val answers = linkedMapOf(
            """{"user_info":{"auth":0},"message":"Wrong password"}""" to "Wrong password",
            """{"user_info":{"auth":1,"status":"EXPIRED"}}""" to "Invalid, inactive, or expired account",
            """{"user_info":{"auth":0,"status":"Max Connections Reached"}}""" to "The simultaneous-device limit has been reached",
            "not json" to "Invalid, inactive, or expired account"
        )
        answers.forEach { (body, message) -> json(body); assertEquals(message, xtream()) }
        // 429 shares the device-limit text, and a code with no message of its own, as 418, is
        // shown in the fallback text.
        mapOf(401 to "Access denied by the server", 404 to "The requested service was not found",
            429 to "The simultaneous-device limit has been reached", 503 to "The server is temporarily unavailable",
            418 to "Server request failed (418)").forEach { (code, message) -> json("", code); assertEquals(message, xtream()) }
    }

    @Test
    fun xtreamListsInvalidEmptyAndParsed() {
        val ok = """{"user_info":{"auth":"1","status":"Active"}}"""
        // A fetch is expected to take its answers in order: sign-in, categories, streams. An
        // unparsable category list ends it before streams are asked for, so each case queues only
        // what it uses; auth given as the string "1" is accepted.
        json(ok); json("[")
        assertEquals("The server returned an invalid category list", xtream())
        json(ok); json("[]"); json("{}")
        assertEquals("The server returned an invalid channel list", xtream())
        json(ok); json("[]"); json("""[{"name":"no id"}]""")
        assertEquals("No playable channels were found", xtream())

        json(ok); json("""[{"category_id":"1","category_name":"News"}]""")
        // Five's category 9 isn't listed, so it goes to Other, which comes first; an empty
        // container_extension still gives .ts. Six keeps its own url and format, drops the blank
        // header and takes its DRM from the drm object.
        json("""[{"stream_id":5,"name":"Five","category_id":"9","container_extension":"","tvg_id":"five.tv"},
            {"stream_id":6,"name":"Six","category_id":"1","url":"http://cdn/six.m3u8","format":"hls",
             "_headers":{"Referer":"http://r/","Blank":""},
             "drm":{"key_system":"com.widevine.alpha","license_url":"https://lic","license_headers":{"A":"1"}}}]""")
        val (channels, categories) = success(xtream())
        assertEquals(listOf("Other", "News"), categories)
        val (five, six) = channels
        assertEquals("xtream:5", five.id)
        assertTrue(five.url.startsWith(web.url("/live/u/p/5.ts").toString() + "?device_id="))
        assertEquals("five.tv", five.epgChannelId)
        assertEquals(listOf("http://cdn/six.m3u8", "hls", "widevine", "https://lic"), listOf(six.url, six.format, six.drmType, six.drmLicenseUrl))
        assertEquals(mapOf("Referer" to "http://r/"), six.headers)
        assertEquals(mapOf("A" to "1"), six.drmKeyRequestHeaders)
        // takeRequest gives this test's first request, the sign-in call of the first fetch.
        assertEquals("android", web.takeRequest().getHeader("X-Client-Type"))
    }

    @Test
    fun resultsOfACancelledOrOlderOperationAreDropped() {
        // The first fetch takes the 500 ms answer; the second, 100 ms later, takes the 404 and
        // reports it. The first fetch's late result must never reach the queue, which the final
        // poll checks as well.
        web.enqueue(MockResponse().setBody("{}").setHeadersDelay(500, TimeUnit.MILLISECONDS))
        json("", 404)
        manager.fetchXtreamData(web.url("/").toString(), "u", "p", callback)
        Thread.sleep(100)
        assertEquals("The requested service was not found", xtream())
        web.enqueue(MockResponse().setBody("{}").setHeadersDelay(300, TimeUnit.MILLISECONDS))
        manager.loginWithPin("1234567890", callback)
        Thread.sleep(100)
        // Cancelled 100 ms into the PIN call's 300 ms wait; the one-second poll below covers both
        // late results.
        manager.cancelAllRequests()
        assertNull(results.poll(1, TimeUnit.SECONDS))
    }

    @Test
    fun pinSourcesAsLinesSkippedOnFailure() {
        // Each playlist_url line is a source: the blank line and ::bad:: are skipped, the 500 on
        // a.m3u skips only that source, and the ftp guide URL becomes null.
        json("""{"status":"success","playlist_url":"http://x/a.m3u\n\n::bad::\nhttp://x/b.m3u","epg_url":"ftp://guide"}""")
        json("", 500)
        json("#EXTM3U\n#EXTINF:-1 group-title=\"Kids\",K\nhttp://s/k.ts\n")
        manager.loginWithPin("1234567890", callback)
        val (channels, categories, epg) = success(results.poll(5, TimeUnit.SECONDS))
        assertEquals(listOf("K"), channels.map { it.name })
        assertEquals(listOf("Kids"), categories)
        assertNull(epg)
        // The PIN goes as username with no password, and the skipped line is never requested.
        assertEquals(listOf("/player_api.php?username=1234567890", "/a.m3u", "/b.m3u"), List(3) { web.takeRequest().path })

        // An array of sources works the same way; when its only source fails, the error is
        // returned.
        json("""{"playlist_url":["http://x/a.m3u"],"user_info":{"auth":"1"}}"""); json("", 404)
        manager.loginWithPin("1234567890", callback)
        assertEquals("Unable to load any playlist source", results.poll(5, TimeUnit.SECONDS))
        json("""{"user_info":{"status":"Expired"}}""")
        manager.loginWithPin("1234567890", callback)
        assertEquals("This PIN has expired", results.poll(5, TimeUnit.SECONDS))
    }

    @Test
    fun heartbeatAnswers() {
        val beats = LinkedBlockingQueue<String>()
        fun beat(base: String, pin: String? = null): String {
            manager.heartbeat(base, "u", null, pin) { alive, message -> beats.put("$alive $message") }
            return beats.poll(5, TimeUnit.SECONDS)!!
        }
        val base = web.url("/").toString()
        // Only 200 counts as alive, with an empty message; 403 means LOGOUT and 204 means ERROR.
        listOf(200 to "true ", 403 to "false LOGOUT", 204 to "false ERROR").forEach { (code, answer) ->
            web.enqueue(MockResponse().setResponseCode(code)); assertEquals(answer, beat(base))
        }
        // A null password is sent as an empty parameter.
        assertEquals("/api/device/heartbeat/?username=u&password=", web.takeRequest().path)
        web.enqueue(MockResponse())
        beat(base, "42")
        // Skips the requests of the second and third beats.
        web.takeRequest(); web.takeRequest()
        assertEquals("/api/device/heartbeat/?pin=42", web.takeRequest().path)
        web.shutdown()
        // With the server shut down the connection fails, which is reported as OFFLINE.
        assertEquals("false OFFLINE", beat(base))
    }
}
