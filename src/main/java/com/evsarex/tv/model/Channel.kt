package com.evsarex.tv.model

/**
 * One live channel, from an Xtream server or an M3U playlist; [url] identifies the playing channel.
 */
data class Channel(
    val id: String,
    val name: String,
    val url: String,
    val logoUrl: String?,
    val group: String,
    val tvgId: String?,
    val tvgName: String? = null,
    val tvgChno: String? = null,
    val format: String?,
    val extension: String?,
    val headers: Map<String, String>,
    val drmType: String?,
    val drmLicenseUrl: String?,
    val drmKeyRequestHeaders: Map<String, String>,
    val drmClearKeys: String?,
    val epgChannelId: String?
)
