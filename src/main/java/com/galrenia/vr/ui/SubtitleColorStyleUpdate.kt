package com.galrenia.vr.ui

class SubtitleColorStyleUpdate(private val values: IntArray, private val index: Int) : (PlaybackSubtitleHelper.SubtitleStyle) -> PlaybackSubtitleHelper.SubtitleStyle {
    override fun invoke(style: PlaybackSubtitleHelper.SubtitleStyle): PlaybackSubtitleHelper.SubtitleStyle {
        // Replaces only the second component with values[index]; an out-of-range index throws.
        return style.copy(style.component1(), values[index], style.component3(), style.component4())
    }
}
