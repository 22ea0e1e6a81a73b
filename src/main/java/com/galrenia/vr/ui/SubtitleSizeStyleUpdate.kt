package com.galrenia.vr.ui

class SubtitleSizeStyleUpdate(private val values: FloatArray, private val index: Int) : (PlaybackSubtitleHelper.SubtitleStyle) -> PlaybackSubtitleHelper.SubtitleStyle {
    override fun invoke(style: PlaybackSubtitleHelper.SubtitleStyle): PlaybackSubtitleHelper.SubtitleStyle {
        // Replaces only the text size with values[index]; an out-of-range index throws.
        return style.copy(textSizeSp = values[index])
    }
}
