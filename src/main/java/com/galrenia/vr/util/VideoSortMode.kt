/*
 * Defines the three sort modes, converts them to and from string keys, and maps each one to a
 * localized label.
 */
package com.galrenia.vr.util

import android.content.Context
import com.galrenia.vr.R

enum class VideoSortMode {
    NAME,
    SIZE,
    DATE;

    companion object {
        /**
         * A null or unrecognized key falls back to NAME; for all three modes, toKey output maps
         * back to the same mode.
         */
        fun fromKey(key: String?): VideoSortMode = when (key) {
            "date" -> DATE
            "size" -> SIZE
            else -> NAME
        }

        fun toKey(mode: VideoSortMode): String = when (mode) {
            NAME -> "name"
            SIZE -> "size"
            DATE -> "date"
        }

        fun label(context: Context, mode: VideoSortMode): String = when (mode) {
            NAME -> context.getString(R.string.common_name)
            SIZE -> context.getString(R.string.common_size)
            DATE -> context.getString(R.string.common_modified_time)
        }
    }
}
