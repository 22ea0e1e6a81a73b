package com.galrenia.vr.ui

class SubtitlePositionStyleUpdate(private val index: Int) : (PlaybackSubtitleHelper.SubtitleStyle) -> PlaybackSubtitleHelper.SubtitleStyle {
    override fun invoke(style: PlaybackSubtitleHelper.SubtitleStyle): PlaybackSubtitleHelper.SubtitleStyle {
        // Keeps the first three components and sets the fourth to index.
        return style.copy(style.component1(), style.component2(), style.component3(), index)
    }
}
