package com.galrenia.vr.ui

class SubtitleColorStyleUpdate(private val values: IntArray, private val index: Int) : (PlaybackSubtitleHelper.SubtitleStyle) -> PlaybackSubtitleHelper.SubtitleStyle {
    override fun invoke(style: PlaybackSubtitleHelper.SubtitleStyle): PlaybackSubtitleHelper.SubtitleStyle {
        // Replaces only the color with values[index]; an out-of-range index throws.
        return style.copy(color = values[index])
    }
}
