package com.galrenia.vr.ui

object SubtitleOutlineToggle : (PlaybackSubtitleHelper.SubtitleStyle) -> PlaybackSubtitleHelper.SubtitleStyle {
    override fun invoke(style: PlaybackSubtitleHelper.SubtitleStyle): PlaybackSubtitleHelper.SubtitleStyle {
        // Flips outline on each call, so applying it twice restores the style.
        return style.copy(style.component1(), style.component2(), !style.outline, style.component4())
    }
}
