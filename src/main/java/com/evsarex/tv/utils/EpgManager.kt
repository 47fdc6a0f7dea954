/*
 * Fetches program guide data over HTTP in two forms: a short per-stream listing in JSON, which
 * goes straight to the caller's callback, and a full XMLTV guide, which is parsed into a
 * per-channel cache that getProgramsForChannel reads later. Each fetch first cancels the previous
 * call, so a newer fetch supersedes an older one, and callbacks of canceled calls return without
 * reporting. Every request carries the device headers from DeviceManager. Callbacks run on
 * OkHttp's dispatcher threads, which is why the cache and the date formats are accessed under
 * locks.
 */
package com.evsarex.tv.utils

import android.content.Context
import android.util.Base64
import android.util.Xml
import com.evsarex.tv.model.EpgProgramme
import java.io.ByteArrayInputStream
import java.io.IOException
import java.io.InputStream
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.zip.GZIPInputStream
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject
import org.xmlpull.v1.XmlPullParser

class EpgManager(
    context: Context,
    private val client: OkHttpClient,
    private val deviceManager: DeviceManager
) {
    private val appContext = context.applicationContext
    /**
     * Maps the XMLTV channel attribute to that channel's programmes, sorted by start. Access is
     * guarded by synchronizing on this map, and parseXmltv replaces its contents wholesale.
     */
    private val epgCache = mutableMapOf<String, List<EpgProgramme>>()
    /**
     * Holds the call from the most recent fetch of either kind, so that cancelAllRequests can
     * cancel it.
     */
    private var activeCall: Call? = null
    /**
     * parseXmltvTime tries these in order. The last has no offset, so it parses in the device's
     * default time zone.
     */
    private val xmltvFormats = listOf(
        SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US),
        SimpleDateFormat("yyyyMMddHHmm Z", Locale.US),
        SimpleDateFormat("yyyyMMddHHmmss", Locale.US)
    )

    /**
     * Canceling makes isCanceled true, so both callbacks of that call return without invoking the
     * caller's callback.
     */
    fun cancelAllRequests() {
        activeCall?.cancel()
        activeCall = null
    }

    /**
     * Requests at most 4 listings. The callback gets an empty list on a bad URL, a network
     * failure, a non-2xx status or an unparsable body, and it is not called at all once the call
     * is canceled.
     */
    fun fetchShortEpg(server: String, user: String, pass: String, streamId: String, callback: (List<EpgProgramme>) -> Unit) {
        cancelAllRequests()
        // An invalid server URL answers synchronously on the caller's thread, after the previous
        // request has already been canceled.
        val baseUrl = server.toHttpUrlOrNull() ?: return callback(emptyList())
        val url = baseUrl.newBuilder()
            .addPathSegment("player_api.php")
            .addQueryParameter("username", user)
            .addQueryParameter("password", pass)
            .addQueryParameter("action", "get_short_epg")
            .addQueryParameter("stream_id", streamId)
            .addQueryParameter("limit", "4")
            .build()

        val call = client.newCall(authenticatedRequest(url.toString()))
        activeCall = call
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                if (call.isCanceled()) return
                callback(emptyList())
            }

            override fun onResponse(call: Call, response: Response) {
                // A non-2xx status yields "", which JSONObject rejects, so runCatching below turns
                // it into an empty list.
                val body = response.use {
                    if (it.isSuccessful) it.body?.string().orEmpty() else ""
                }
                // Checked after the body is read, because a cancel can arrive during the download.
                if (call.isCanceled()) return
                callback(runCatching { parseShortEpg(body) }.getOrDefault(emptyList()))
            }
        })
    }

    /**
     * Accepts either a bare JSON array or an object holding "epg_listings". A missing key gives an
     * empty result.
     */
    private fun parseShortEpg(body: String): List<EpgProgramme> {
        val root = body.trim()
        val listings = if (root.startsWith("[")) {
            JSONArray(root)
        } else {
            JSONObject(root).optJSONArray("epg_listings") ?: JSONArray()
        }

        val results = mutableListOf<EpgProgramme>()
        for (i in 0 until listings.length()) {
            val obj = listings.getJSONObject(i)
            // Timestamps arrive in seconds, so 1700 becomes 1,700,000 ms. A missing field gives 0.
            val start = obj.optLong("start_timestamp") * 1000L
            val stop = obj.optLong("stop_timestamp") * 1000L
            // Drops entries that have no start or a non-positive duration.
            if (start <= 0L || stop <= start) continue

            val title = decodeMaybeBase64(obj.optString("title"))
            val description = decodeMaybeBase64(obj.optString("description"))
            results.add(
                EpgProgramme(
                    start = start,
                    stop = stop,
                    title = title,
                    description = description.takeIf { it.isNotBlank() }
                )
            )
        }
        return results
    }

    /**
     * Reports true only when at least one usable programme was cached.
     */
    fun fetchXmltv(url: String, callback: (Boolean) -> Unit) {
        cancelAllRequests()
        val parsedUrl = url.toHttpUrlOrNull() ?: return callback(false)
        val call = client.newCall(authenticatedRequest(parsedUrl.toString()))
        activeCall = call
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                if (call.isCanceled()) return
                callback(false)
            }

            override fun onResponse(call: Call, response: Response) {
                val bodyBytes = response.use { if (it.isSuccessful) it.body?.bytes() else null }
                if (call.isCanceled()) return
                if (bodyBytes == null || bodyBytes.isEmpty()) return callback(false)
                // Malformed XML or a bad gzip stream becomes false here. The cache stays untouched
                // in that case, because the swap happens only after the parse loop finishes.
                val ok = runCatching { parseXmltv(bodyBytes, call) }.getOrDefault(false)
                // Parsing a large guide takes time, so cancellation is checked again before
                // reporting.
                if (call.isCanceled()) return
                callback(ok)
            }
        })
    }

    private fun authenticatedRequest(url: String): Request {
        return Request.Builder()
            .url(url)
            .header("X-Device-ID", deviceManager.getDeviceId())
            .header("X-Device-Name", deviceManager.getDeviceName())
            .header("X-Client-Type", "android")
            .build()
    }

    private fun parseXmltv(payload: ByteArray, call: Call): Boolean {
        // GZIP magic bytes 0x1f 0x8b mark a compressed payload
        val stream = if (payload.size >= 2 && payload[0] == 0x1f.toByte() && payload[1] == 0x8b.toByte()) {
            GZIPInputStream(ByteArrayInputStream(payload))
        } else {
            ByteArrayInputStream(payload)
        }

        stream.use { input ->
            val parser = Xml.newPullParser().apply {
                // With namespace processing off, parser.name is the raw tag name that the when
                // below matches.
                setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
                setInput(input, null)
            }

            val parsed = mutableMapOf<String, MutableList<EpgProgramme>>()
            var channel: String? = null
            // Stays null outside a programme element, so title or desc tags found there are
            // ignored.
            var programme: EpgProgramme? = null

            var event = parser.eventType
            while (event != XmlPullParser.END_DOCUMENT) {
                when (event) {
                    XmlPullParser.START_TAG -> when (parser.name) {
                        "programme" -> {
                            channel = parser.getAttributeValue(null, "channel")
                            // A missing or unparsable time becomes 0L. A missing stop then fails
                            // the stop > start check, but a missing start of 0 passes it.
                            programme = EpgProgramme(
                                start = parseXmltvTime(parser.getAttributeValue(null, "start")),
                                stop = parseXmltvTime(parser.getAttributeValue(null, "stop")),
                                title = "",
                                description = null
                            )
                        }
                        "title" -> programme = programme?.copy(title = parser.nextText())
                        "desc" -> programme = programme?.copy(description = parser.nextText())
                    }
                    XmlPullParser.END_TAG -> if (parser.name == "programme") {
                        val channelId = channel
                        val item = programme
                        // Keeps the programme only if it has a non-blank channel, a positive
                        // duration and a non-blank title. The channel and programme state is reset
                        // either way.
                        if (!channelId.isNullOrBlank() && item != null && item.stop > item.start && item.title.isNotBlank()) {
                            // Duplicate programmes for a channel are all kept.
                            parsed.getOrPut(channelId) { mutableListOf() }.add(item)
                        }
                        channel = null
                        programme = null
                    }
                }
                event = parser.next()
            }

            // The whole cache is swapped under the same lock readers take, so a reader sees either
            // the old set or the new one, each sorted by start; a guide superseded while parsing
            // leaves the cache to the newer one.
            synchronized(epgCache) {
                // Returning from inside use still closes the stream.
                if (call.isCanceled()) return false
                epgCache.clear()
                parsed.forEach { (channelId, programs) ->
                    epgCache[channelId] = programs.sortedBy { it.start }
                }
            }
            // A well-formed guide with no usable programmes returns false, after the cache has
            // been cleared to empty.
            return parsed.isNotEmpty()
        }
    }

    private fun parseXmltvTime(value: String?): Long {
        if (value.isNullOrBlank()) return 0L
        for (format in xmltvFormats) {
            // SimpleDateFormat isn't thread-safe, and a superseded guide may still be parsing.
            val parsed = runCatching { synchronized(format) { format.parse(value)?.time } }.getOrNull()
            if (parsed != null) return parsed
        }
        // 0L means none of the formats matched.
        return 0L
    }

    // Decodes Base64 text; keeps the raw value when decoding fails or yields non-text characters
    private fun decodeMaybeBase64(value: String): String {
        if (value.isBlank()) return ""
        return runCatching {
            val decoded = String(Base64.decode(value, Base64.DEFAULT), Charsets.UTF_8)
            // Plain text that happens to be valid Base64 stays raw only if its decoded bytes
            // produce a replacement character or a control character other than newline, carriage
            // return or tab.
            if (decoded.any { it == '\uFFFD' || (it.code < 0x20 && it !in listOf('\n', '\r', '\t')) }) value else decoded
        }.getOrDefault(value)
    }

    /**
     * Returns the cached list for the channel, already sorted by start. A blank or unknown id
     * gives an empty list.
     */
    fun getProgramsForChannel(channelId: String?): List<EpgProgramme> {
        if (channelId.isNullOrBlank()) return emptyList()
        synchronized(epgCache) {
            return epgCache[channelId] ?: emptyList()
        }
    }
}
