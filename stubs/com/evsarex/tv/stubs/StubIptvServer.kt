// Stand-in for the IPTV provider's servers, which can't be had here: the Xtream server, the PIN server,
// the heartbeat portal, and the playlists, XMLTV guide, logos and streams that they point to. Own code, written
// from the app's calls; every answer is computed from stubs/iptv-data.json. The Xtream API listens on plain HTTP
// on a loopback port; the fixed https names (the PIN server, portal.example) reach its TLS side on 127.0.0.1:443
// through the JVM's hosts file and trust store (scripts/android-res.sh makes both).
package com.evsarex.tv.stubs

import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.CopyOnWriteArrayList
import java.util.zip.CRC32
import java.util.zip.DeflaterOutputStream
import java.util.zip.GZIPOutputStream
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import okhttp3.HttpUrl
import okhttp3.Protocol
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject

class StubIptvServer private constructor(private val data: JSONObject) : Dispatcher() {
    private val plain = MockWebServer()
    private val tls = MockWebServer()
    /** Distinct X-Device-ID values seen per account, for the device limit. */
    private val devices = mutableMapOf<String, MutableSet<String>>()
    /** Every request, in order of arrival. */
    val requests = CopyOnWriteArrayList<RecordedRequest>()
    val httpBase: String get() = "http://127.0.0.1:${plain.port}"

    /** Forgets the requests and the devices seen, as a freshly started server would. */
    fun reset() {
        requests.clear()
        synchronized(devices) { devices.clear() }
    }

    companion object {
        private const val SLOT = 30 * 60 * 1000L
        private var running: StubIptvServer? = null

        /** Starts both listeners once per JVM; port 443 can be bound only once. */
        @Synchronized
        fun start(): StubIptvServer = running ?: StubIptvServer(JSONObject(File("stubs/iptv-data.json").readText())).also {
            it.listen()
            running = it
        }
    }

    private fun listen() {
        val password = "changeit".toCharArray()
        val store = KeyStore.getInstance("PKCS12")
        File("target/stub/server.p12").inputStream().use { store.load(it, password) }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, password) }
        // Under Robolectric the JDK's own TLS server resets every connection; Conscrypt's works.
        val context = runCatching { SSLContext.getInstance("TLS", "Conscrypt") }.getOrElse { SSLContext.getInstance("TLS") }
        context.init(keys.keyManagers, null, null)
        plain.dispatcher = this
        tls.dispatcher = this
        tls.useHttps(context.socketFactory, false)
        // HTTP/1.1 keeps the Host header, whose name the PIN server's answers point back to.
        tls.protocols = listOf(Protocol.HTTP_1_1)
        plain.start(InetAddress.getByName("127.0.0.1"), 0)
        tls.start(InetAddress.getByName("127.0.0.1"), 443)
    }

    override fun dispatch(request: RecordedRequest): MockResponse {
        requests += request
        val url = request.requestUrl ?: return status(400)
        val path = url.encodedPath
        return when {
            path == "/player_api.php" && url.queryParameter("password") == null -> pinAnswer(url, request)
            path == "/player_api.php" -> xtreamAnswer(url, request)
            path == "/api/device/heartbeat/" -> status(if (live(url)) 200 else 403)
            path.startsWith("/playlist/") -> playlist(path.removePrefix("/playlist/").removeSuffix(".m3u"))
            path == "/epg/guide.xml" -> MockResponse().setBody(guide())
            path == "/epg/guide.xml.gz" -> MockResponse().setBody(Buffer().write(gzip(guide().toByteArray())))
            path.startsWith("/logos/") -> logo(path.removePrefix("/logos/").removeSuffix(".png"))
            path.startsWith("/live/") -> {
                val segments = url.pathSegments
                if (account(segments[1], segments[2]) == null) status(403)
                else stream(segments.drop(3).joinToString("/"), request)
            }
            path.startsWith("/stream/") -> stream(path.removePrefix("/stream/"), request)
            else -> status(404)
        }
    }

    private fun status(code: Int) = MockResponse().setResponseCode(code)

    private fun json(value: Any) = MockResponse().setHeader("Content-Type", "application/json").setBody(value.toString())

    private fun list(name: String): List<JSONObject> = data.getJSONArray(name).let { array ->
        (0 until array.length()).map { array.getJSONObject(it) }
    }

    private fun expired(entry: JSONObject): Boolean = day(entry.getString("expires")) + 86_400_000L <= System.currentTimeMillis()

    private fun day(value: String): Long = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        .apply { timeZone = TimeZone.getTimeZone("UTC") }.parse(value)!!.time

    private fun account(user: String?, pass: String?): JSONObject? =
        list("accounts").find { it.getString("username") == user && it.getString("password") == pass }

    private fun pin(value: String?): JSONObject? = list("pins").find { it.getString("pin") == value }

    private fun live(url: HttpUrl): Boolean {
        val entry = url.queryParameter("pin")?.let(::pin)
            ?: account(url.queryParameter("username"), url.queryParameter("password"))
        return entry != null && !expired(entry)
    }

    private fun extension(channel: JSONObject) = if (channel.getString("stream") == "hls") "m3u8" else "ts"

    private fun channel(id: String): JSONObject? = list("channels").find { it.getInt("id").toString() == id }

    private fun xtreamAnswer(url: HttpUrl, request: RecordedRequest): MockResponse {
        val account = account(url.queryParameter("username"), url.queryParameter("password"))
            ?: return json(JSONObject().put("user_info", JSONObject().put("auth", 0)))
        val userInfo = JSONObject()
            .put("username", account.getString("username"))
            .put("auth", 1)
            .put("status", if (expired(account)) "Expired" else "Active")
            .put("exp_date", (day(account.getString("expires")) / 1000).toString())
            .put("max_connections", account.getInt("maxDevices").toString())
        when (url.queryParameter("action")) {
            null -> {
                val seen = synchronized(devices) { devices.getOrPut(account.getString("username")) { mutableSetOf() } }
                val device = request.getHeader("X-Device-ID").orEmpty()
                synchronized(seen) {
                    if (device !in seen && seen.size >= account.getInt("maxDevices")) {
                        return json(JSONObject()
                            .put("user_info", userInfo.put("auth", 0).put("status", "Max Connections Reached"))
                            .put("error", "max_devices_reached")
                            .put("message", "This account is already in use on ${seen.size} device(s)"))
                    }
                    seen += device
                }
                return json(JSONObject().put("user_info", userInfo))
            }
            "get_live_categories" -> return json(JSONArray(list("categories").map {
                JSONObject().put("category_id", it.getString("id")).put("category_name", it.getString("name"))
            }))
            "get_live_streams" -> return json(JSONArray(list("channels").map { channel ->
                JSONObject()
                    .put("stream_id", channel.getInt("id"))
                    .put("name", channel.getString("name"))
                    .put("category_id", channel.getString("category"))
                    .put("stream_icon", "$httpBase/logos/${channel.getInt("id")}.png")
                    .put("epg_channel_id", channel.getString("epgId"))
                    .put("container_extension", extension(channel))
                    .put("headers", channel.optJSONObject("headers"))
                    .put("drm", channel.optJSONObject("drm"))
            }))
            "get_short_epg" -> {
                val channel = url.queryParameter("stream_id")?.let(::channel) ?: return json(JSONObject().put("epg_listings", JSONArray()))
                val limit = url.queryParameter("limit")?.toIntOrNull() ?: 4
                val now = System.currentTimeMillis() / SLOT
                val encoder = Base64.getEncoder()
                return json(JSONObject().put("epg_listings", JSONArray((now until now + limit).map { slot ->
                    JSONObject()
                        .put("title", encoder.encodeToString(title(channel, slot).toByteArray()))
                        .put("description", encoder.encodeToString("${channel.getString("name")}, slot $slot".toByteArray()))
                        .put("start_timestamp", (slot * SLOT / 1000).toString())
                        .put("stop_timestamp", ((slot + 1) * SLOT / 1000).toString())
                })))
            }
            else -> return status(404)
        }
    }

    private fun pinAnswer(url: HttpUrl, request: RecordedRequest): MockResponse {
        val base = (if (request.handshake != null) "https://" else "http://") + request.getHeader("Host")
        val entry = pin(url.queryParameter("username"))
            ?: return json(JSONObject().put("status", "error").put("message", "This PIN is not valid"))
        if (expired(entry)) return json(JSONObject().put("status", "expired"))
        val playlists = entry.getJSONArray("playlists")
        val urls = (0 until playlists.length()).map { "$base/playlist/${playlists.getString(it)}.m3u" }
        return json(JSONObject()
            .put("status", "success")
            .put("playlist_url", if (urls.size == 1) urls[0] else JSONArray(urls))
            .put("epg_url", "$base/epg/guide.xml.gz"))
    }

    private fun title(channel: JSONObject, slot: Long): String {
        val titles = channel.getJSONArray("programmes")
        return titles.getString((slot % titles.length()).toInt())
    }

    /** An M3U with the tags that IPTV playlists use: headers as EXTVLCOPT and EXTHTTP, DRM as KODIPROP. */
    private fun playlist(name: String): MockResponse {
        val ids = data.getJSONObject("playlists").optJSONArray(name) ?: return status(404)
        val groups = list("categories").associate { it.getString("id") to it.getString("name") }
        val text = StringBuilder("#EXTM3U\n")
        for (i in 0 until ids.length()) {
            val channel = channel(ids.getInt(i).toString()) ?: continue
            val id = channel.getInt("id")
            val group = groups[channel.getString("category")]
            text.append("#EXTINF:-1 tvg-id=\"${channel.getString("epgId")}\" tvg-name=\"${channel.getString("name")}\" ")
                .append("tvg-logo=\"$httpBase/logos/$id.png\" group-title=\"$group\",${channel.getString("name")}\n")
                .append("#EXTGRP:$group\n")
            val headers = channel.optJSONObject("headers") ?: JSONObject()
            val other = JSONObject()
            headers.keys().forEach { key ->
                when (key) {
                    "User-Agent" -> text.append("#EXTVLCOPT:http-user-agent=${headers.getString(key)}\n")
                    "Referer" -> text.append("#EXTVLCOPT:http-referrer=${headers.getString(key)}\n")
                    else -> other.put(key, headers.getString(key))
                }
            }
            if (other.length() > 0) text.append("#EXTHTTP:$other\n")
            channel.optJSONObject("drm")?.let { drm ->
                text.append("#KODIPROP:inputstream.adaptive.license_type=${drm.getString("key_system")}\n")
                val keys = drm.optJSONObject("clear_keys")
                val license = keys?.keys()?.asSequence()?.joinToString(",") { "$it:${keys.getString(it)}" }
                    ?: drm.getString("license_url")
                text.append("#KODIPROP:inputstream.adaptive.license_key=$license\n")
            }
            text.append("$httpBase/stream/$id.${extension(channel)}\n")
        }
        return MockResponse().setHeader("Content-Type", "audio/x-mpegurl").setBody(text.toString())
    }

    /** XMLTV with the programmes from an hour ago to three hours ahead, in 30-minute slots. */
    private fun guide(): String {
        val format = SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        val now = System.currentTimeMillis() / SLOT
        val xml = StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tv>\n")
        list("channels").forEach { channel ->
            val id = channel.getString("epgId")
            xml.append("  <channel id=\"$id\"><display-name>${channel.getString("name")}</display-name></channel>\n")
            for (slot in now - 2 until now + 6) {
                xml.append("  <programme start=\"${format.format(Date(slot * SLOT))}\" stop=\"${format.format(Date((slot + 1) * SLOT))}\" channel=\"$id\">")
                    .append("<title>${title(channel, slot)}</title><desc>${channel.getString("name")}, slot $slot</desc></programme>\n")
            }
        }
        return xml.append("</tv>\n").toString()
    }

    private fun gzip(bytes: ByteArray): ByteArray =
        ByteArrayOutputStream().also { out -> GZIPOutputStream(out).use { it.write(bytes) } }.toByteArray()

    /** A 16x16 PNG in the channel's colour. */
    private fun logo(id: String): MockResponse {
        val rgb = channel(id)?.getString("color")?.toInt(16) ?: return status(404)
        val row = ByteArray(1 + 16 * 3) { i -> if (i == 0) 0 else (rgb shr (8 * (2 - (i - 1) % 3)) and 0xFF).toByte() }
        val pixels = ByteArrayOutputStream().also { out -> DeflaterOutputStream(out).use { z -> repeat(16) { z.write(row) } } }
        val png = Buffer().write(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 13, 10, 26, 10))
        fun chunk(type: String, body: ByteArray) {
            val crc = CRC32().apply { update(type.toByteArray()); update(body) }
            png.writeInt(body.size).writeUtf8(type).write(body).writeInt(crc.value.toInt())
        }
        chunk("IHDR", Buffer().writeInt(16).writeInt(16).writeByte(8).writeByte(2).writeByte(0).writeByte(0).writeByte(0).readByteArray())
        chunk("IDAT", pixels.toByteArray())
        chunk("IEND", ByteArray(0))
        return MockResponse().setHeader("Content-Type", "image/png").setBody(png)
    }

    /**
     * A channel's stream: a live HLS playlist of 2-second segments, or MPEG-TS. The channel's headers are
     * required, as a provider that checks them would; "missing" streams are not found.
     */
    private fun stream(file: String, request: RecordedRequest): MockResponse {
        val channel = channel(file.substringBefore('.').substringBefore('/')) ?: return status(404)
        if (channel.getString("stream") == "missing") return status(404)
        val headers = channel.optJSONObject("headers") ?: JSONObject()
        if (headers.keys().asSequence().any { request.getHeader(it) != headers.getString(it) }) return status(403)
        if (file.endsWith(".m3u8")) {
            val sequence = System.currentTimeMillis() / 2000
            val playlist = StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:2\n#EXT-X-MEDIA-SEQUENCE:$sequence\n")
            // Each segment URL, such as 201/<n>.ts, comes back through stream as channel 201 and
            // gets the same null-packet body, unlike a provider's live segments, which hold audio
            // and video.
            for (segment in sequence until sequence + 3) playlist.append("#EXTINF:2.0,\n${channel.getInt("id")}/$segment.ts\n")
            return MockResponse().setHeader("Content-Type", "application/vnd.apple.mpegurl").setBody(playlist.toString())
        }
        // MPEG-TS null packets: sync byte, PID 0x1FFF, payload only.
        val packet = ByteArray(188) { i -> when (i) { 0 -> 0x47; 1 -> 0x1F; 3 -> 0x10; else -> -1 }.toByte() }
        val body = Buffer()
        // With only null packets and no PAT or PMT, the body holds no programme a player could
        // decode, unlike a provider's live MPEG-TS stream.
        repeat(64) { body.write(packet) }
        return MockResponse().setHeader("Content-Type", "video/mp2t").setBody(body)
    }
}
