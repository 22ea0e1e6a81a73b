package com.galrenia.vr.ui

import android.util.Base64
import androidx.media3.common.MediaItem
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import com.galrenia.vr.playback.PlayItem
import com.galrenia.vr.playback.PlaybackQueue

/**
 * PlayerActivity 播放 http(s) 项（WebDAV）：队列带有账号（[PlaybackQueue.credentials]）时，
 * 每个请求都带上与列目录相同的 HTTP Basic 认证头。
 */
internal fun setHttpMediaSource(player: ExoPlayer, item: PlayItem, startMs: Long) {
    val c = PlaybackQueue.credentials()
    val http = DefaultHttpDataSource.Factory()
    if (c.user.isNotEmpty()) {
        val token = Base64.encodeToString("${c.user}:${c.password}".toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
        http.setDefaultRequestProperties(mapOf("Authorization" to "Basic $token"))
    }
    player.setMediaSource(DefaultMediaSourceFactory(http).createMediaSource(MediaItem.fromUri(item.uri)), startMs)
}
