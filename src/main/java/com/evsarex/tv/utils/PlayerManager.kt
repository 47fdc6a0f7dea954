package com.evsarex.tv.utils

import android.content.Context
import android.net.Uri
import android.util.Base64
import android.view.View
import android.widget.ProgressBar
import android.widget.VideoView
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.dash.DashMediaSource
import androidx.media3.exoplayer.drm.DefaultDrmSessionManager
import androidx.media3.exoplayer.drm.FrameworkMediaDrm
import androidx.media3.exoplayer.drm.LocalMediaDrmCallback
import androidx.media3.exoplayer.hls.HlsMediaSource
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import com.evsarex.tv.model.Channel
import org.json.JSONArray
import org.json.JSONObject

/**
 * Plays channels in ExoPlayer with their headers, format and DRM. When ExoPlayer fails on a channel,
 * the same URL and headers go to the platform's VideoView, which is then shown instead.
 */
class PlayerManager(
    private val context: Context,
    private val loadingView: ProgressBar
) {
    private var player: ExoPlayer? = null
    private var playerView: PlayerView? = null
    private var fallbackView: VideoView? = null
    private var currentChannel: Channel? = null

    fun attachViews(playerView: PlayerView, fallbackView: VideoView) {
        this.playerView = playerView
        this.fallbackView = fallbackView
        // Handled, so the platform shows no error dialog over the TV picture.
        fallbackView.setOnErrorListener { _, _, _ -> true }
        val exoPlayer = ExoPlayer.Builder(context).build()
        exoPlayer.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                // Shown while buffering, hidden once ready, ended or idle (as after an error).
                loadingView.visibility = if (playbackState == Player.STATE_BUFFERING) View.VISIBLE else View.GONE
            }

            override fun onPlayerError(error: PlaybackException) {
                currentChannel?.let(::playFallback)
            }
        })
        playerView.player = exoPlayer
        player = exoPlayer
    }

    fun play(channel: Channel) {
        stop()
        val exoPlayer = player ?: return
        currentChannel = channel
        val dataSourceFactory = DefaultHttpDataSource.Factory()
            .setAllowCrossProtocolRedirects(true)
            .setDefaultRequestProperties(channel.headers)
        // A set format decides; without one (as from Xtream's container_extension alone), the extension does.
        val format = channel.format ?: when (channel.extension) {
            "m3u8" -> "hls"
            "mpd" -> "dash"
            else -> null
        }
        val sourceFactory: MediaSource.Factory = when (format) {
            "hls" -> HlsMediaSource.Factory(dataSourceFactory)
            "dash" -> DashMediaSource.Factory(dataSourceFactory)
            else -> ProgressiveMediaSource.Factory(dataSourceFactory)
        }
        val item = MediaItem.Builder().setUri(channel.url)
        val drmUuid = when (channel.drmType) {
            "widevine" -> C.WIDEVINE_UUID
            "playready" -> C.PLAYREADY_UUID
            "clearkey" -> C.CLEARKEY_UUID
            else -> null
        }
        if (drmUuid != null && channel.drmLicenseUrl != null) {
            item.setDrmConfiguration(
                MediaItem.DrmConfiguration.Builder(drmUuid)
                    .setLicenseUri(channel.drmLicenseUrl)
                    .setLicenseRequestHeaders(channel.drmKeyRequestHeaders)
                    .build()
            )
        } else if (drmUuid == C.CLEARKEY_UUID && channel.drmClearKeys != null) {
            // Clear keys come with the channel, so the key response is built here, without a server.
            val drmSessionManager = DefaultDrmSessionManager.Builder()
                .setUuidAndExoMediaDrmProvider(C.CLEARKEY_UUID, FrameworkMediaDrm.DEFAULT_PROVIDER)
                .build(LocalMediaDrmCallback(clearKeyResponse(channel.drmClearKeys)))
            sourceFactory.setDrmSessionManagerProvider { drmSessionManager }
        }
        exoPlayer.setMediaSource(sourceFactory.createMediaSource(item.build()))
        exoPlayer.playWhenReady = true
        exoPlayer.prepare()
    }

    private fun playFallback(channel: Channel) {
        player?.stop()
        fallbackView?.apply {
            visibility = View.VISIBLE
            setVideoURI(Uri.parse(channel.url), channel.headers)
            start()
        }
    }

    /**
     * The clear keys arrive as a JSON object of hex key id to hex key, or as kid:key hex pairs
     * separated by commas; the ClearKey response wants them as base64url JSON web keys.
     */
    private fun clearKeyResponse(clearKeys: String): ByteArray {
        val pairs = runCatching {
            val json = JSONObject(clearKeys)
            json.keys().asSequence().map { it to json.getString(it) }.toList()
        }.getOrElse {
            clearKeys.split(',').mapNotNull { pair ->
                pair.split(':').takeIf { it.size == 2 }?.let { it[0].trim() to it[1].trim() }
            }
        }
        val keys = JSONArray()
        pairs.forEach { (kid, key) ->
            keys.put(JSONObject().put("kty", "oct").put("kid", base64Url(kid)).put("k", base64Url(key)))
        }
        return JSONObject().put("keys", keys).put("type", "temporary").toString().toByteArray()
    }

    private fun base64Url(hex: String): String = Base64.encodeToString(
        hex.chunked(2).map { it.toInt(16).toByte() }.toByteArray(),
        Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP
    )

    fun setResizeMode(mode: Int) {
        // The aspect spinner's order: Auto (Fit), Stretch (Full), Zoom.
        playerView?.resizeMode = when (mode) {
            1 -> AspectRatioFrameLayout.RESIZE_MODE_FILL
            2 -> AspectRatioFrameLayout.RESIZE_MODE_ZOOM
            else -> AspectRatioFrameLayout.RESIZE_MODE_FIT
        }
    }

    fun stop() {
        currentChannel = null
        player?.stop()
        player?.clearMediaItems()
        fallbackView?.stopPlayback()
        fallbackView?.visibility = View.GONE
        loadingView.visibility = View.GONE
    }

    fun pausePlayer() {
        if (fallbackView?.visibility == View.VISIBLE) fallbackView?.pause() else player?.pause()
    }

    fun resumePlayer() {
        if (fallbackView?.visibility == View.VISIBLE) fallbackView?.start() else player?.play()
    }

    fun release() {
        fallbackView?.stopPlayback()
        player?.release()
        player = null
    }
}
