package com.galrenia.vr.ui

import android.app.Activity
import android.net.Uri
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.datasource.DataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import com.galrenia.vr.playback.PlayItem
import com.galrenia.vr.playback.PlaybackQueue
import com.galrenia.vr.smb.SmbCredentials
import com.galrenia.vr.smb.SmbDataSource
import com.galrenia.vr.smb.SmbManager
import kotlin.concurrent.thread

/**
 * PlayerActivity 播放 smb:// 项：经 [SmbDataSource]（凭证取自 [PlaybackQueue.credentials]）读取；
 * 随后在后台查找共享上与视频同名的外挂字幕（[SmbManager.listSubtitleSidecars]），找到则带字幕重新设置，保持当前进度。
 */
internal fun setSmbMediaSource(activity: Activity, player: ExoPlayer, item: PlayItem, startMs: Long) {
    val c = PlaybackQueue.credentials()
    val credentials = SmbCredentials(c.user, c.password, c.domain)
    val factory = DefaultMediaSourceFactory(DataSource.Factory { SmbDataSource(credentials) })
    player.setMediaSource(factory.createMediaSource(MediaItem.fromUri(item.uri)), startMs)
    if (item.smbShare.isEmpty() || item.smbPath.isEmpty()) return
    thread(isDaemon = true, name = "smb-subtitles") {
        val subtitles = try {
            SmbManager.listSubtitleSidecars(item.smbHost, item.smbShare, item.smbPath, credentials)
        } catch (_: Exception) {
            emptyList()
        }
        if (subtitles.isEmpty()) return@thread
        activity.runOnUiThread {
            if (activity.isDestroyed || player.currentMediaItem?.localConfiguration?.uri?.toString() != item.uri) {
                return@runOnUiThread
            }
            val configs = subtitles.mapIndexed { i, s ->
                MediaItem.SubtitleConfiguration.Builder(Uri.parse(s.smbUri(item.smbHost, item.smbShare)))
                    .setMimeType(s.mimeType)
                    .setLabel(s.name)
                    .setSelectionFlags(if (i == 0) C.SELECTION_FLAG_DEFAULT else 0)
                    .build()
            }
            val withSubtitles = MediaItem.Builder().setUri(item.uri).setSubtitleConfigurations(configs).build()
            player.setMediaSource(factory.createMediaSource(withSubtitles), player.currentPosition)
        }
    }
}
