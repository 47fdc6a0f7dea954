/*
 * Drives EpgManager against a MockWebServer. Each helper queues one response, starts the
 * asynchronous fetch with a callback that puts its result on a blocking queue, and waits up to
 * five seconds, so a callback that never comes fails on the null. The short-guide test covers
 * Base64 and plain fields, dropped entries, the request URL and other JSON shapes. The XMLTV test
 * covers plain and gzip bodies, times with and without a zone, replacement of the guide by each
 * successful fetch, and keeping it after a failed one.
 */
package com.evsarex.tv.utils

import com.evsarex.tv.model.EpgProgramme
import com.evsarex.tv.stubs.AndroidKeyStoreStub
import java.io.ByteArrayOutputStream
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.zip.GZIPOutputStream
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class EpgManagerTest {
    private val web = MockWebServer()
    private lateinit var epg: EpgManager

    @Before
    fun setUp() {
        AndroidKeyStoreStub.install()
        web.start()
        val app = RuntimeEnvironment.getApplication()
        epg = EpgManager(app, OkHttpClient(), DeviceManager(app))
    }

    @After
    fun tearDown() = web.shutdown()

    private fun shortEpg(body: String): List<EpgProgramme> {
        web.enqueue(MockResponse().setBody(body))
        val result = LinkedBlockingQueue<List<EpgProgramme>>()
        // The arguments are base URL, username, password and stream id; the id 7 shows up in the
        // request path checked below.
        epg.fetchShortEpg(web.url("/").toString(), "u", "p", "7", result::put)
        return result.poll(5, TimeUnit.SECONDS)!!
    }

    private fun xmltv(body: Buffer): Boolean {
        web.enqueue(MockResponse().setBody(body))
        val result = LinkedBlockingQueue<Boolean>()
        epg.fetchXmltv(web.url("/guide").toString(), result::put)
        return result.poll(5, TimeUnit.SECONDS)!!
    }

    @Test
    fun shortGuideInBase64AndPlainWithBadEntriesDropped() {
        // Two of the four entries are expected back: the one whose start equals its stop and the
        // one with no start are dropped.
        val listings = shortEpg(
            """{"epg_listings":[
              {"title":"TmV3cyBhdCBOaW5l","description":"V2VhdGhlcg==","start_timestamp":"1000","stop_timestamp":"2000"},
              {"title":"Plain title!","description":"","start_timestamp":"2000","stop_timestamp":"3000"},
              {"title":"Zero length","start_timestamp":"3000","stop_timestamp":"3000"},
              {"title":"No start","stop_timestamp":"4000"}]}"""
        )
        // Timestamps are seconds in the JSON and milliseconds in EpgProgramme, so "1000" becomes
        // 1_000_000. A title that isn't valid Base64 is expected unchanged, and an empty
        // description becomes null.
        assertEquals(
            listOf(EpgProgramme(1_000_000, 2_000_000, "News at Nine", "Weather"), EpgProgramme(2_000_000, 3_000_000, "Plain title!", null)),
            listings
        )
        // limit=4 is sent although the call passes no limit.
        assertEquals("/player_api.php?username=u&password=p&action=get_short_epg&stream_id=7&limit=4", web.takeRequest().path)
        // A bare array with numeric timestamps is read too, and an object without epg_listings
        // gives an empty list.
        assertEquals(listOf("A"), shortEpg("""[{"title":"A","start_timestamp":1,"stop_timestamp":2}]""").map { it.title })
        assertEquals(emptyList<EpgProgramme>(), shortEpg("""{"other":[]}"""))
    }

    @Test
    fun xmltvPlainAndGzipWithAndWithoutZones() {
        // Only Noon and Nine should survive: the zero-length programme, the blank title and the
        // programme with no channel are expected to be dropped.
        val xml = """<?xml version="1.0"?><tv>
            <programme start="20260101120000 +0100" stop="20260101130000 +0100" channel="one"><title>Noon</title><desc>D</desc></programme>
            <programme start="20260101090000" stop="20260101100000" channel="one"><title>Nine</title></programme>
            <programme start="20260101140000 +0000" stop="20260101140000 +0000" channel="one"><title>Empty</title></programme>
            <programme start="20260101140000 +0000" stop="20260101150000 +0000" channel="one"><title> </title></programme>
            <programme start="20260101140000 +0000" stop="20260101150000 +0000"><title>No channel</title></programme>
            </tv>"""
        assertTrue(xmltv(Buffer().writeUtf8(xml)))
        // A start with no zone is expected to be read in the JVM's default zone, so the expected
        // value is computed the same way rather than fixed.
        val zoneless = SimpleDateFormat("yyyyMMddHHmmss", Locale.US).parse("20260101090000")!!.time
        // Noon's 12:00 +0100 is 11:00 UTC: that day's UTC midnight, 1_767_225_600_000 ms, plus
        // 39_600_000 ms gives the expected start.
        val expected = listOf("Nine" to zoneless, "Noon" to 1_767_265_200_000)
        assertEquals(expected, epg.getProgramsForChannel("one").map { it.title to it.start })

        // The same guide gzipped, with the channel renamed to two, checks that a compressed body
        // is read.
        val gzip = ByteArrayOutputStream().also { out -> GZIPOutputStream(out).use { it.write(xml.replace("one", "two").toByteArray()) } }
        assertTrue(xmltv(Buffer().write(gzip.toByteArray())))
        assertEquals(expected, epg.getProgramsForChannel("two").map { it.title to it.start })
        // The second successful fetch replaces the whole guide, so channel one from the first
        // fetch is gone.
        assertEquals(emptyList<EpgProgramme>(), epg.getProgramsForChannel("one"))

        // A 404 gives false and leaves the last good guide in place.
        web.enqueue(MockResponse().setResponseCode(404))
        val result = LinkedBlockingQueue<Boolean>()
        epg.fetchXmltv(web.url("/guide").toString(), result::put)
        assertEquals(false, result.poll(5, TimeUnit.SECONDS))
        assertEquals(2, epg.getProgramsForChannel("two").size)
    }
}
