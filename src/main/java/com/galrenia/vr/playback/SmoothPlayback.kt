/*
 * Builds ExoPlayer instances with fixed buffer, seek and decoder settings. When hardware
 * acceleration is switched off, only software decoders can be chosen. Also reports whether a given
 * player is buffering.
 */
package com.galrenia.vr.playback

import android.content.Context
import androidx.media3.common.Player
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.SeekParameters
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector

/**
 * 流畅播放默认配置：更大的缓冲、快速起播、硬解优先。
 */
object SmoothPlayback {

    /**
     * Buffer thresholds are in milliseconds and passed in order to DefaultLoadControl. Loading
     * keeps at least MIN buffered and stops above MAX. Playback starts after PLAYBACK and resumes
     * after a stall at REBUFFER.
     */
    private const val MIN_BUFFER_MS = 15_000
    /** 最大缓冲时长 */
    private const val MAX_BUFFER_MS = 90_000
    /** 点击播放后尽快开播 */
    private const val PLAYBACK_BUFFER_MS = 1_500
    /** 缓冲后恢复播放所需缓冲 */
    private const val REBUFFER_BUFFER_MS = 3_000
    /** 保留已播放部分的缓冲，便于向后 seek */
    private const val BACK_BUFFER_MS = 30_000

    /** 仅选择软件解码器，强制 CPU 播放。 */
    private val softwareOnlySelector = MediaCodecSelector { mimeType, requiresSecureDecoder, requiresTunnelingDecoder ->
        MediaCodecSelector.DEFAULT
            .getDecoderInfos(mimeType, requiresSecureDecoder, requiresTunnelingDecoder)
            .filter { !it.hardwareAccelerated }
    }

    fun newPlayer(context: Context, hardwareAccelerationEnabled: Boolean = true): ExoPlayer {
        // With decoder fallback on, a decoder that fails to initialise is skipped for the next one
        // in the selector's list.
        val renderersFactory = DefaultRenderersFactory(context)
            .setEnableDecoderFallback(true)
            // 不使用扩展渲染器
            .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_OFF)

        // The filter drops every decoder marked hardwareAccelerated. A format that only has
        // hardware decoders then gets an empty list.
        if (!hardwareAccelerationEnabled) {
            renderersFactory.setMediaCodecSelector(softwareOnlySelector)
        }

        val loadControl = DefaultLoadControl.Builder()
            .setBufferDurationsMs(
                MIN_BUFFER_MS,
                MAX_BUFFER_MS,
                PLAYBACK_BUFFER_MS,
                REBUFFER_BUFFER_MS
            )
            .setPrioritizeTimeOverSizeThresholds(true)
            .setBackBuffer(BACK_BUFFER_MS, true)
            .build()

        return ExoPlayer.Builder(context)
            .setRenderersFactory(renderersFactory)
            .setLoadControl(loadControl)
            // seek 时对齐到最近的关键帧
            .setSeekParameters(SeekParameters.CLOSEST_SYNC)
            .build()
    }

    /**
     * A null player counts as not buffering.
     */
    fun isBuffering(player: Player?): Boolean =
        player != null && player.playbackState == Player.STATE_BUFFERING
}
