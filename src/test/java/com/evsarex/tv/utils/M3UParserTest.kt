/*
 * Pins M3UParser.parse on small playlists: names and EXTINF attributes, the choice of group and
 * its fallback, which entries are skipped, headers gathered from several tags and from the URL's
 * pipe suffix, DRM fields for licence-URL and clear-key entries, declared formats, and ids that
 * depend only on the text and the source key.
 */
package com.evsarex.tv.utils

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class M3UParserTest {
    @Test
    fun extinfAttributesGroupsAndFallbacks() {
        // The leading byte-order mark must not hide #EXTM3U. Only two channels are expected: the
        // rtmp entry and the URL with no EXTINF before it are skipped.
        val channels = M3UParser.parse(
            "\uFEFF#EXTM3U\n" +
                "#EXTINF:-1 tvg-id=\"a.id\" tvg-logo=\"http://l/a.png\" tvg-chno=7 group-title=\"News, Local\",Alpha, One\n" +
                "#EXTGRP:Regional\nhttp://s/a.m3u8?x=1\n" +
                "#EXTINF:-1 tvg-name=\"Beta TV\",\nhttps://s/b\n" +
                "#EXTINF:-1,Gamma\nrtmp://s/c\nhttp://s/no-extinf.ts\n",
            defaultGroup = "Misc"
        )
        assertEquals(2, channels.size)
        val (a, b) = channels
        // The name is all the text after the attributes' closing comma, so "Alpha, One" keeps its
        // comma; EXTGRP wins over group-title; an unquoted tvg-chno is read; a .m3u8 path with a
        // query is still HLS.
        assertEquals(listOf("Alpha, One", "a.id", "http://l/a.png", "7", "Regional", "a.id", "hls", "m3u8"),
            listOf(a.name, a.tvgId, a.logoUrl, a.tvgChno, a.group, a.epgChannelId, a.format, a.extension))
        // An empty name falls back to tvg-name, which also serves as the EPG id; a URL with no
        // extension is taken as MPEG-TS, and the group falls back to defaultGroup.
        assertEquals(listOf("Beta TV", null, "Misc", "Beta TV", "mpegts", null),
            listOf(b.name, b.tvgId, b.group, b.epgChannelId, b.format, b.extension))
    }

    @Test
    fun headersFromTagsAndUrlWithUnsafeOnesDropped() {
        val channel = M3UParser.parse(
            "#EXTINF:-1,H\n#EXTVLCOPT:http-user-agent=\"UA/1\"\n#EXTVLCOPT:http-referrer=http://r/\n" +
                "#EXTVLCOPT:network-caching=1000\n#EXTHTTP:{\"cookie\":\"c=1\",\"Host\":\"evil\"}\n" +
                "#KODIPROP:inputstream.adaptive.stream_headers=x_forwarded_for=1.2.3.4&te=trailers\n" +
                "http://s/h.ts|Origin=http%3A%2F%2Fo&Connection=close\n"
        ).single()
        assertEquals("http://s/h.ts", channel.url)
        // Expected to be dropped: the network-caching option, Host, te and Connection. Key names
        // are normalised, as cookie to Cookie and x_forwarded_for to X-Forwarded-For.
        assertEquals(
            mapOf("User-Agent" to "UA/1", "Referer" to "http://r/", "Cookie" to "c=1", "X-Forwarded-For" to "1.2.3.4", "Origin" to "http://o"),
            channel.headers
        )
    }

    @Test
    fun licenceUrlAgainstClearKey() {
        val (widevine, clear) = M3UParser.parse(
            "#EXTINF:-1,W\n#KODIPROP:inputstream.adaptive.license_type=com.widevine.alpha\n" +
                "#KODIPROP:inputstream.adaptive.license_key=https://lic/x|Authorization=Bearer%20t\n" +
                "#KODIPROP:inputstream.adaptive.license_headers={\"X-Token\":\"abc\"}\nhttp://s/w.mpd\n" +
                "#EXTINF:-1,C\n#KODIPROP:inputstream.adaptive.license_type=org.w3.clearkey\n" +
                "#KODIPROP:inputstream.adaptive.license_key=0a0b:0c0d\nhttp://s/c.m3u8\n"
        )
        assertEquals(listOf("widevine", "https://lic/x", null, "dash"),
            listOf(widevine.drmType, widevine.drmLicenseUrl, widevine.drmClearKeys, widevine.format))
        // The licence key's pipe suffix becomes a decoded key-request header, merged with those
        // from license_headers.
        assertEquals(mapOf("X-Token" to "abc", "Authorization" to "Bearer t"), widevine.drmKeyRequestHeaders)
        // For clear key the license_key value is kept as the keys, and no licence URL is set.
        assertEquals(listOf("clearkey", null, "0a0b:0c0d"), listOf(clear.drmType, clear.drmLicenseUrl, clear.drmClearKeys))
    }

    @Test
    fun declaredFormatAndStableIds() {
        val text = "#EXTINF:-1 type=\"dash\",D\nhttp://s/live\n#EXTINF:-1 source-format=m3u8,H\nhttp://s/live\n"
        val first = M3UParser.parse(text, sourceKey = "source:0")
        // A declared type or source-format decides the format, since the URL itself has no
        // extension.
        assertEquals(listOf("dash", "hls"), first.map { it.format })
        assertEquals(first.map { it.id }, M3UParser.parse(text, sourceKey = "source:0").map { it.id })
        // Both entries share one URL yet get different ids, and another source key changes the id
        // of the same entry.
        assertNotEquals(first[0].id, first[1].id)
        assertNotEquals(first[0].id, M3UParser.parse(text, sourceKey = "source:1")[0].id)
        assert(first[0].id.matches(Regex("[0-9a-f]{24}")))
        assertNull(M3UParser.normalizeDrmType(" "))
    }
}
