package com.evsarex.tv.utils

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

object ServerConfig {
    const val DEFAULT_PIN_SERVER_URL = "https://pinserver.example"

    fun normalizeUrl(input: String): String {
        val trimmed = input.trim()
        if (trimmed.isEmpty() || trimmed.any { it.isWhitespace() }) return ""

        // A colon followed by a digit starts a port, as in "tv.example:8080", not a scheme.
        val scheme = Regex("""^[A-Za-z][A-Za-z0-9+.-]*:(?!\d)""")
            .find(trimmed)
            ?.value
            ?.dropLast(1)
            ?.lowercase()

        if (scheme != null && scheme !in setOf("http", "https")) return ""

        val candidate = if (scheme == null) "https://$trimmed" else trimmed
        val httpUrl = candidate.toHttpUrlOrNull() ?: return ""
        if (httpUrl.username.isNotEmpty() || httpUrl.password.isNotEmpty()) return ""
        if (httpUrl.query != null || httpUrl.fragment != null || httpUrl.encodedPath !in setOf("", "/")) {
            return ""
        }

        // The trailing slash is removed so callers can append paths.
        return httpUrl.newBuilder()
            .encodedPath("/")
            .query(null)
            .fragment(null)
            .build()
            .toString()
            .removeSuffix("/")
    }
}
