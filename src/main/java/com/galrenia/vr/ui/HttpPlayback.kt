package com.galrenia.vr.ui

import android.content.Context
import androidx.media3.common.MediaItem
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import com.galrenia.vr.net.WebDavClient
import com.galrenia.vr.playback.PlaybackQueue

/**
 * PlayerActivity 播放 http(s) 项（WebDAV）：队列带有账号（[PlaybackQueue.credentials]）时，
 * 每个 http 请求都带上与列目录相同的 HTTP Basic 认证头；本地字幕等其余 scheme 照常读取。
 */
internal fun setHttpMediaSource(context: Context, player: ExoPlayer, mediaItem: MediaItem, startMs: Long) {
    val c = PlaybackQueue.credentials()
    val http = DefaultHttpDataSource.Factory()
    if (c.user.isNotEmpty()) {
        http.setDefaultRequestProperties(mapOf("Authorization" to WebDavClient.basicAuth(c.user, c.password)))
    }
    val factory = DefaultMediaSourceFactory(DefaultDataSource.Factory(context, http))
    player.setMediaSource(factory.createMediaSource(mediaItem), startMs)
}
