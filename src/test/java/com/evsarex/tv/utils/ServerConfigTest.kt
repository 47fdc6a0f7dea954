/*
 * Pins ServerConfig.normalizeUrl: trimmed input with no scheme gets https, scheme and host are
 * lowercased, and a port stays while a trailing slash goes; any other form gives an empty string.
 */
package com.evsarex.tv.utils

import org.junit.Assert.assertEquals
import org.junit.Test

class ServerConfigTest {
    @Test
    fun acceptedFormsAreNormalized() {
        assertEquals("https://tv.example", ServerConfig.normalizeUrl("  tv.example "))
        assertEquals("http://tv.example:8080", ServerConfig.normalizeUrl("HTTP://TV.example:8080/"))
        assertEquals("https://10.0.0.2:25461", ServerConfig.normalizeUrl("10.0.0.2:25461"))
        assertEquals("https://tv.example:8080", ServerConfig.normalizeUrl("tv.example:8080"))
    }

    @Test
    fun refusedFormsGiveEmpty() {
        listOf("", "   ", "ftp://tv.example", "tv example", "http://user:pw@tv.example", "http://tv.example/path",
            "http://tv.example/?a=1", "http://tv.example/#top", "http://").forEach {
            // The input is the failure message, so a failing case names itself.
            assertEquals(it, "", ServerConfig.normalizeUrl(it))
        }
    }
}
