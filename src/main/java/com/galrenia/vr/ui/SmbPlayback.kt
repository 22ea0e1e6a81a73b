/*
 * Routes a media item to an ExoPlayer source by URI scheme and, for SMB items, adds subtitle files
 * found next to the video. setPlayerMediaItem is the single entry point. http(s) goes to
 * setHttpMediaSource, smb gets a data source built from the queue's credentials, and anything else
 * is set directly. attachSmbSidecarSubtitles lists subtitles on a daemon thread, then returns to
 * the UI thread. There it rebuilds the current item and sends it back through setPlayerMediaItem,
 * so the SMB source path is reused at the current position.
 */
package com.galrenia.vr.ui

import android.app.Activity
import android.net.Uri
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import com.galrenia.vr.playback.PlayItem
import com.galrenia.vr.playback.PlaybackQueue
import com.galrenia.vr.smb.SmbCredentials
import com.galrenia.vr.smb.SmbDataSource
import com.galrenia.vr.smb.SmbManager
import kotlin.concurrent.thread

/**
 * PlayerActivity 设置播放项：smb:// 地址经 [SmbDataSource]（凭证取自 [PlaybackQueue.credentials]）读取，
 * http(s)://（WebDAV）地址带上同一账号的 Basic 认证（[setHttpMediaSource]），
 * 其余 scheme（本地文件、content、处理过的字幕缓存文件）照常由 [DefaultDataSource] 读取。
 */
internal fun setPlayerMediaItem(activity: Activity, player: ExoPlayer, mediaItem: MediaItem, startMs: Long) {
    // The scheme test is a prefix match, so both http and https take the HTTP path.
    if (mediaItem.localConfiguration?.uri?.scheme?.startsWith("http", ignoreCase = true) == true) {
        setHttpMediaSource(activity, player, mediaItem, startMs)
        return
    }
    // Comparing with != true also catches a null URI or scheme, which then falls through to the
    // plain setMediaItem call.
    if (mediaItem.localConfiguration?.uri?.scheme?.equals("smb", ignoreCase = true) != true) {
        player.setMediaItem(mediaItem, startMs)
        return
    }
    val c = PlaybackQueue.credentials()
    val credentials = SmbCredentials(c.user, c.password, c.domain)
    // DefaultDataSource passes smb URIs to the wrapped SmbDataSource as its base source, while
    // file, content and similar schemes keep their usual readers. The factory lambda builds a
    // fresh pair for each load.
    val factory = DefaultMediaSourceFactory(DataSource.Factory { DefaultDataSource(activity, SmbDataSource(credentials)) })
    player.setMediaSource(factory.createMediaSource(mediaItem), startMs)
}

/**
 * smb:// 项：后台在视频所在目录找同名外挂字幕（[SmbManager.listSubtitleSidecars]），
 * 找到则带上字幕重新设置当前项，保持播放位置。
 */
internal fun attachSmbSidecarSubtitles(activity: Activity, player: ExoPlayer, item: PlayItem) {
    // Without both a share and a path there is no directory to search, so the call returns before
    // any thread starts.
    if (item.smbShare.isEmpty() || item.smbPath.isEmpty()) return
    // Credentials are read on the calling thread, before the worker starts.
    val c = PlaybackQueue.credentials()
    val credentials = SmbCredentials(c.user, c.password, c.domain)
    thread(isDaemon = true, name = "smb-subtitles") {
        val subtitles = try {
            SmbManager.listSubtitleSidecars(item.smbHost, item.smbShare, item.smbPath, credentials)
        } catch (_: Exception) {
            emptyList()
        }
        if (subtitles.isEmpty()) return@thread
        activity.runOnUiThread {
            // These checks run on the UI thread only after the listing finishes, because the user
            // may have moved on in the meantime. With no current item there is nothing to update.
            val current = player.currentMediaItem?.localConfiguration ?: return@runOnUiThread
            // 已换到别的视频，或已有（用户选的）字幕时不覆盖
            if (activity.isDestroyed || current.uri.toString() != item.uri || current.subtitleConfigurations.isNotEmpty()) {
                return@runOnUiThread
            }
            // Only the first subtitle gets the default selection flag. For example, with three
            // sidecars index 0 is the default and indexes 1 and 2 get flags 0.
            val configs = subtitles.mapIndexed { i, s ->
                MediaItem.SubtitleConfiguration.Builder(Uri.parse(s.smbUri(item.smbHost, item.smbShare)))
                    .setMimeType(s.mimeType)
                    .setLabel(s.name)
                    .setSelectionFlags(if (i == 0) C.SELECTION_FLAG_DEFAULT else 0)
                    .build()
            }
            // The rebuilt item keeps only the URI and the subtitles. Passing it through
            // setPlayerMediaItem picks the SMB source again for the smb URI, and the current
            // position is carried over.
            val withSubtitles = MediaItem.Builder().setUri(item.uri).setSubtitleConfigurations(configs).build()
            setPlayerMediaItem(activity, player, withSubtitles, player.currentPosition)
        }
    }
}
