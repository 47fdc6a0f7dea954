/*
 * Turns M3U playlist text into Channel objects and keeps only entries whose stream URL is http or
 * https. parse reads lines in order and gathers attributes from an #EXTINF line and the tag lines
 * after it into one pending map. The next line not starting with '#' uses up that map.
 * buildChannel then merges headers from JSON, VLC options, Kodi properties and pipe-suffixed URL
 * parameters through putSafeHeader, works out DRM settings and stream format, and hashes an
 * identity string into the channel id. Tag lines before any #EXTINF, and URL lines without one,
 * are ignored.
 */
package com.evsarex.tv.utils

import com.evsarex.tv.model.Channel

import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.util.Locale

import org.json.JSONObject

object M3UParser {
    /**
     * Compared in lowercase against the normalized header name; putSafeHeader drops any header
     * whose name is in this set.
     */
    private val unsafeHeaders = setOf("connection", "content-length", "host", "proxy-authenticate", "proxy-authorization", "te", "trailer", "transfer-encoding", "upgrade")

    fun parse(m3uContent: String, defaultGroup: String = "Other", sourceKey: String = ""): List<Channel> {
        // Attributes collected from tag lines apply to the next stream URL line.
        var info: MutableMap<String, String>? = null
        val channels = mutableListOf<Channel>()
        // Removes BOM characters anywhere in the text, not only at its start.
        m3uContent.replace("\uFEFF", "").lineSequence().forEach { rawLine ->
            val line = rawLine.trim()
            if (line.isEmpty()) return@forEach
            val upper = line.uppercase(Locale.ROOT)
            // Holds the map as it was before this line, so tag lines extend the current entry
            // while a new #EXTINF replaces it.
            val pending = info
            when {
                // Each #EXTINF starts a fresh map, so attributes of an earlier entry that never
                // got a URL are discarded.
                upper.startsWith("#EXTINF:") -> info = parseExtInf(line).toMutableMap()
                upper.startsWith("#EXTGRP:") -> pending?.put("group-title", line.substringAfter(':').trim())
                upper.startsWith("#EXTVLCOPT:") -> {
                    val property = splitProperty(line.substringAfter(':')) ?: return@forEach
                    pending?.put("vlc:" + property.first.lowercase(Locale.ROOT), property.second)
                }
                upper.startsWith("#EXTHTTP:") -> {
                    if (pending == null) return@forEach
                    // A body that is not valid JSON is skipped without error and adds no headers.
                    val headers = runCatching { JSONObject(line.substringAfter(':').trim()) }.getOrNull() ?: return@forEach
                    headers.keys().forEach { key -> pending["header:$key"] = headers.optString(key) }
                }
                upper.startsWith("#KODIPROP:") -> {
                    val property = splitProperty(line.substringAfter(':')) ?: return@forEach
                    pending?.put("kodi:${property.first.lowercase(Locale.ROOT)}", property.second)
                }
                // info is cleared even when buildChannel rejects the URL, so a rejected entry
                // still uses up its attributes; channels.size means the index counts only accepted
                // channels.
                !line.startsWith("#") && pending != null -> {
                    buildChannel(pending, line, defaultGroup, sourceKey, channels.size)?.let(channels::add)
                    info = null
                }
            }
        }
        return channels
    }

    private fun splitProperty(value: String): Pair<String, String>? {
        val separator = value.indexOf('=')
        // A value below 1 rejects both a missing '=' and an empty key; for example
        // "http-referrer='x'" gives ("http-referrer", "x").
        if (separator <= 0) return null
        return value.substring(0, separator).trim() to value.substring(separator + 1).trim().trim('"', '\'')
    }

    private fun parseExtInf(line: String): Map<String, String> {
        val result = mutableMapOf<String, String>()
        var metadata = line
        // Only a comma outside double quotes starts the display name, so group-title="A, B" stays
        // whole.
        val comma = findUnquotedComma(line)
        if (comma >= 0) {
            metadata = line.substring(0, comma)
            result["name"] = line.substring(comma + 1).trim()
        }
        // For example, #EXTINF:-1 tvg-id="x" group-title="News",BBC gives name=BBC, tvg-id=x,
        // group-title=News; a repeated key keeps its last value.
        Regex("""([\w-]+)\s*=\s*(?:"([^"]*)"|([^\s"]+))""").findAll(metadata).forEach { match ->
            val key = match.groupValues[1].lowercase(Locale.ROOT)
            // A quoted empty value leaves both groups empty and stores "".
            val value = match.groupValues[2].ifEmpty { match.groupValues[3] }
            result[key] = value
        }
        return result
    }

    private fun findUnquotedComma(value: String): Int {
        var quoted = false
        var escaped = false
        // A backslash escapes the next character, so \" does not toggle quoting; -1 means no
        // unquoted comma exists.
        value.forEachIndexed { index, char ->
            if (escaped) {
                escaped = false
            } else if (char == '\\') {
                escaped = true
            } else if (char == '"') {
                quoted = !quoted
            } else if (char == ',' && !quoted) {
                return index
            }
        }
        return -1
    }

    private fun buildChannel(info: Map<String, String>, rawUrl: String, defaultGroup: String, sourceKey: String, index: Int): Channel? {
        val (streamUrl, inlineHeaders) = splitUrlHeaders(rawUrl)
        if (!streamUrl.startsWith("http://", true) && !streamUrl.startsWith("https://", true)) return null
        val headers = mutableMapOf<String, String>()
        // Later writes win: EXTHTTP and VLC entries come first, then Kodi stream_headers, then
        // pipe-suffixed URL headers override them all.
        info.forEach { (key, value) ->
            when {
                key.startsWith("header:") -> putSafeHeader(headers, key.substringAfter(':'), value)
                key.startsWith("vlc:") -> vlcHeaderName(key.substringAfter(':'))?.let { putSafeHeader(headers, it, value) }
            }
        }
        parseHeaderString(info["kodi:inputstream.adaptive.stream_headers"]).forEach { (key, value) -> putSafeHeader(headers, key, value) }
        inlineHeaders.forEach { (key, value) -> putSafeHeader(headers, key, value) }

        val drmType = normalizeDrmType(info["kodi:inputstream.adaptive.license_type"])
        val licenseValue = info["kodi:inputstream.adaptive.license_key"]
        var licenseUrl: String? = null
        var clearKey: String? = null
        val licenseHeaders = mutableMapOf<String, String>()
        parseHeaderString(info["kodi:inputstream.adaptive.license_headers"]).forEach { (key, value) ->
            putSafeHeader(licenseHeaders, key, value)
        }
        // A license key may carry pipe-suffixed headers, which go into licenseHeaders; an http(s)
        // remainder becomes the license URL, and any other text is kept as clear key data.
        if (!licenseValue.isNullOrBlank()) {
            val (value, headersFromUrl) = splitUrlHeaders(licenseValue)
            headersFromUrl.forEach { (key, headerValue) -> putSafeHeader(licenseHeaders, key, headerValue) }
            if (value.startsWith("http://", true) || value.startsWith("https://", true)) {
                licenseUrl = value
            } else {
                clearKey = value
            }
        }

        val tvgId = info["tvg-id"]?.takeIf { it.isNotBlank() }
        // Including the index gives duplicate entries different ids, but an entry's id changes
        // when accepted channels before it are added or removed.
        val stableIdentity = listOf(sourceKey, tvgId.orEmpty(), streamUrl, index.toString()).joinToString("|")
        val extension = streamUrl.substringBefore('?').substringAfterLast('.', "").lowercase(Locale.ROOT).takeIf { it.isNotBlank() }
        return Channel(
            id = stableId(stableIdentity),
            name = info["name"].orEmpty().ifBlank { info["tvg-name"].orEmpty().ifBlank { "Unknown" } },
            url = streamUrl,
            logoUrl = info["tvg-logo"]?.takeIf { it.isNotBlank() },
            group = info["group-title"].orEmpty().ifBlank { defaultGroup },
            tvgId = tvgId,
            tvgChno = info["tvg-chno"]?.takeIf { it.isNotBlank() },
            format = detectFormat(streamUrl, info),
            extension = extension,
            headers = headers,
            drmType = drmType,
            drmLicenseUrl = licenseUrl,
            drmKeyRequestHeaders = licenseHeaders,
            drmClearKeys = clearKey,
            epgChannelId = tvgId ?: info["tvg-name"]?.takeIf { it.isNotBlank() },
        )
    }

    internal fun splitUrlHeaders(value: String): Pair<String, Map<String, String>> {
        val separator = value.indexOf('|')
        if (separator < 0) return value.trim() to emptyMap()
        val headers = mutableMapOf<String, String>()
        value.substring(separator + 1).split('&').forEach { part ->
            val equals = part.indexOf('=')
            if (equals > 0) {
                val key = decode(part.substring(0, equals))
                val headerValue = decode(part.substring(equals + 1))
                putSafeHeader(headers, key, headerValue)
            }
        }
        return value.substring(0, separator).trim() to headers
    }

    /**
     * Accepts a JSON object or the '&'-separated form; invalid JSON gives an empty map.
     */
    private fun parseHeaderString(value: String?): Map<String, String> {
        if (value.isNullOrBlank()) return emptyMap()
        val clean = value.trim().trim('"', '\'')
        if (clean.startsWith('{')) {
            return runCatching {
                val json = JSONObject(clean)
                json.keys().asSequence().associateWith { json.optString(it) }
            }.getOrElse { emptyMap() }
        }
        // Adds a dummy prefix and '|' so splitUrlHeaders can parse the pairs; only its header map
        // is used.
        return splitUrlHeaders("placeholder|$clean").second
    }

    private fun putSafeHeader(target: MutableMap<String, String>, rawName: String, rawValue: String) {
        val name = normalizeHeaderName(rawName)
        val value = rawValue.trim()
        if (name.isBlank() || value.isBlank() || name.lowercase(Locale.ROOT) in unsafeHeaders) return
        // Rejects names or values that contain line breaks, which would split the header line.
        if (name.any { it == '\r' || it == '\n' } || value.any { it == '\r' || it == '\n' }) return
        target[name] = value
    }

    /**
     * Known aliases map to canonical names; any other name is re-cased per token, so
     * "x_forwarded-for" becomes "X-Forwarded-For".
     */
    private fun normalizeHeaderName(value: String): String = when (value.trim().lowercase(Locale.ROOT)) {
        "user-agent", "http-user-agent" -> "User-Agent"
        "referer", "referrer", "http-referrer", "http-referer" -> "Referer"
        "authorization" -> "Authorization"
        "cookie", "http-cookie" -> "Cookie"
        "origin", "http-origin" -> "Origin"
        else -> value.trim().split('-', '_').joinToString("-") { token ->
            token.lowercase(Locale.ROOT).replaceFirstChar { it.uppercase(Locale.ROOT) }
        }
    }

    /**
     * Only these options become headers; other vlc: entries stay in the map unused.
     */
    private fun vlcHeaderName(value: String): String? = when (value.lowercase(Locale.ROOT)) {
        "http-user-agent" -> "User-Agent"
        "http-referrer", "http-referer" -> "Referer"
        "http-cookie" -> "Cookie"
        "http-origin" -> "Origin"
        else -> null
    }

    /**
     * Aliases fold into three names, blank or null input gives null, and unknown types pass
     * through trimmed and lowercased.
     */
    internal fun normalizeDrmType(value: String?): String? = when (value?.trim()?.lowercase(Locale.ROOT)) {
        "com.widevine.alpha", "widevine" -> "widevine"
        "com.microsoft.playready", "playready" -> "playready"
        "org.w3.clearkey", "clearkey" -> "clearkey"
        "" -> null
        else -> value?.trim()?.lowercase(Locale.ROOT)
    }

    /**
     * source-format takes precedence over type, and the query string is ignored, so x.mpd?token
     * gives "dash"; anything unrecognized falls back to "mpegts".
     */
    private fun detectFormat(url: String, info: Map<String, String>): String {
        val declared = (info["source-format"] ?: info["type"]).orEmpty().lowercase(Locale.ROOT)
        val lower = url.substringBefore('?').lowercase(Locale.ROOT)
        return when {
            declared in setOf("hls", "m3u8") || lower.endsWith(".m3u8") -> "hls"
            declared in setOf("dash", "mpd") || lower.endsWith(".mpd") -> "dash"
            else -> "mpegts"
        }
    }

    /**
     * A malformed percent escape makes decoding throw, so the raw text is kept; '+' decodes to a
     * space.
     */
    private fun decode(value: String): String = try {
        URLDecoder.decode(value, StandardCharsets.UTF_8.name())
    } catch (e: Throwable) {
        value
    }

    /**
     * Keeps the first 12 digest bytes as 24 lowercase hex characters.
     */
    private fun stableId(value: String): String = MessageDigest.getInstance("SHA-256")
        .digest(value.toByteArray(StandardCharsets.UTF_8))
        .take(12)
        .joinToString("") { "%02x".format(it) }
}
