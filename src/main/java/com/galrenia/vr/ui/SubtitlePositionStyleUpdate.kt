package com.galrenia.vr.ui

class SubtitlePositionStyleUpdate(private val index: Int) : (PlaybackSubtitleHelper.SubtitleStyle) -> PlaybackSubtitleHelper.SubtitleStyle {
    override fun invoke(style: PlaybackSubtitleHelper.SubtitleStyle): PlaybackSubtitleHelper.SubtitleStyle {
        // Keeps the other fields and sets bottomPosition to index.
        return style.copy(bottomPosition = index)
    }
}
