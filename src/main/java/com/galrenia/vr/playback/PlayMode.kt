/*
 * Defines playlist play modes and maps each one to and from a string key.
 */
package com.galrenia.vr.playback

/** 播放列表播放模式。 */
enum class PlayMode {
    SEQUENCE,      // 顺序播放
    SINGLE_LOOP,   // 单集循环
    SHUFFLE;       // 乱序（随机）

    companion object {
        /**
         * A null or unknown key falls to SEQUENCE, and so does "sequence" itself.
         */
        fun fromKey(key: String?): PlayMode = when (key) {
            "single" -> SINGLE_LOOP
            "shuffle" -> SHUFFLE
            else -> SEQUENCE
        }

        /**
         * Inverse of fromKey, so each mode's key parses back to the same mode.
         */
        fun toKey(mode: PlayMode): String = when (mode) {
            SEQUENCE -> "sequence"
            SINGLE_LOOP -> "single"
            SHUFFLE -> "shuffle"
        }
    }
}
