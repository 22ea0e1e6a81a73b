/*
 * Returns a copy of the subtitle style with outline flipped and other fields unchanged.
 */
package com.galrenia.vr.ui

object SubtitleOutlineToggle : (PlaybackSubtitleHelper.SubtitleStyle) -> PlaybackSubtitleHelper.SubtitleStyle {
    override fun invoke(style: PlaybackSubtitleHelper.SubtitleStyle): PlaybackSubtitleHelper.SubtitleStyle {
        return style.copy(outline = !style.outline)
    }
}
