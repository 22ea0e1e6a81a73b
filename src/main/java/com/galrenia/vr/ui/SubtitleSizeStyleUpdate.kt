package com.galrenia.vr.ui

class SubtitleSizeStyleUpdate(private val values: FloatArray, private val index: Int) : (PlaybackSubtitleHelper.SubtitleStyle) -> PlaybackSubtitleHelper.SubtitleStyle {
    override fun invoke(style: PlaybackSubtitleHelper.SubtitleStyle): PlaybackSubtitleHelper.SubtitleStyle {
        // Replaces only the first component with values[index]; an out-of-range index throws.
        return style.copy(values[index], style.component2(), style.component3(), style.component4())
    }
}
