/*
 * Reads and writes the app's user preferences in one private SharedPreferences file. Each setter
 * clamps a number or checks a string against its allowed values before storing it with apply().
 * Most getters clamp or fall back again, so out-of-range stored values still come back usable. The
 * sort order depends on the sort mode: it falls back to that mode's default, and changing the mode
 * rewrites it.
 */
package com.galrenia.vr.settings

import android.content.Context
import android.content.SharedPreferences

object VrSettings {

    /**
     * Public so other code can open the same preferences file.
     */
    const val PREFS_NAME = "vr_settings"
    private const val KEY_SEEK_STEP = "seek_step_sec"
    private const val KEY_CONTROLS_ALPHA = "player_controls_alpha"
    private const val KEY_LONG_PRESS_SPEED = "long_press_speed"
    private const val KEY_DEFAULT_MODE = "default_mode"
    private const val KEY_GYRO_DEFAULT = "gyro_default"
    private const val KEY_DUAL_DEFAULT = "dual_default"
    private const val KEY_STEREO_DEFAULT = "stereo_default"
    private const val KEY_PLAY_MODE = "play_mode"
    private const val KEY_HARDWARE_ACCELERATION = "hardware_acceleration"
    private const val KEY_SORT_MODE = "sort_mode"
    private const val KEY_VR_FIRST = "vr_first"
    private const val KEY_SORT_ORDER = "sort_order"
    private const val KEY_REMEMBER_VIDEO_SETTINGS = "remember_video_settings"
    private const val KEY_BRIGHTNESS = "brightness"

    const val SEEK_STEP_DEFAULT = 10
    const val SEEK_STEP_MIN = 5
    const val SEEK_STEP_MAX = 45
    const val SEEK_STEP_INTERVAL = 5

    const val MODE_AUTO = "auto"
    const val MODE_VR180 = "vr180"
    const val MODE_VR360 = "vr360"
    const val MODE_NORMAL = "normal"

    const val STEREO_AUTO = "auto"
    const val STEREO_ON = "on"
    const val STEREO_OFF = "off"

    /**
     * Uses the application context so the caller's Context is not kept by the preferences.
     */
    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Stored values are clamped on read: 60 reads as 45 and 2 as 5. Neither method rounds to
     * SEEK_STEP_INTERVAL, so 12 is kept as 12.
     */
    fun getSeekStepSec(context: Context): Int =
        prefs(context).getInt(KEY_SEEK_STEP, SEEK_STEP_DEFAULT).coerceIn(SEEK_STEP_MIN, SEEK_STEP_MAX)

    fun setSeekStepSec(context: Context, seconds: Int) {
        prefs(context).edit().putInt(KEY_SEEK_STEP, seconds.coerceIn(SEEK_STEP_MIN, SEEK_STEP_MAX)).apply()
    }

    /**
     * Opacity ranges from 0.1 to 1. The default of 1 is fully opaque.
     */
    fun getPlayerControlsAlpha(context: Context): Float =
        prefs(context).getFloat(KEY_CONTROLS_ALPHA, 1f).coerceIn(0.1f, 1f)

    fun setPlayerControlsAlpha(context: Context, alpha: Float) {
        prefs(context).edit().putFloat(KEY_CONTROLS_ALPHA, alpha.coerceIn(0.1f, 1f)).apply()
    }

    /**
     * Speed ranges from 1.25x to 3x, with a default of 2x.
     */
    fun getLongPressSpeed(context: Context): Float =
        prefs(context).getFloat(KEY_LONG_PRESS_SPEED, 2f).coerceIn(1.25f, 3f)

    fun setLongPressSpeed(context: Context, speed: Float) {
        prefs(context).edit().putFloat(KEY_LONG_PRESS_SPEED, speed.coerceIn(1.25f, 3f)).apply()
    }

    /**
     * Unlike getSortMode, the stored string is returned unchecked; only setDefaultMode restricts
     * it to the MODE_ values.
     */
    fun getDefaultMode(context: Context): String =
        prefs(context).getString(KEY_DEFAULT_MODE, MODE_AUTO) ?: MODE_AUTO

    fun setDefaultMode(context: Context, mode: String) {
        // An unknown mode is stored as auto rather than rejected.
        val safe = when (mode) {
            MODE_AUTO, MODE_VR180, MODE_VR360, MODE_NORMAL -> mode
            else -> MODE_AUTO
        }
        prefs(context).edit().putString(KEY_DEFAULT_MODE, safe).apply()
    }

    fun getGyroEnabledDefault(context: Context): Boolean =
        prefs(context).getBoolean(KEY_GYRO_DEFAULT, true)

    fun setGyroEnabledDefault(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(KEY_GYRO_DEFAULT, enabled).apply()
    }

    fun getDualViewDefault(context: Context): Boolean =
        prefs(context).getBoolean(KEY_DUAL_DEFAULT, false)

    fun setDualViewDefault(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(KEY_DUAL_DEFAULT, enabled).apply()
    }

    fun getStereoDefault(context: Context): String =
        prefs(context).getString(KEY_STEREO_DEFAULT, STEREO_AUTO) ?: STEREO_AUTO

    fun setStereoDefault(context: Context, value: String) {
        val safe = when (value) {
            STEREO_AUTO, STEREO_ON, STEREO_OFF -> value
            else -> STEREO_AUTO
        }
        prefs(context).edit().putString(KEY_STEREO_DEFAULT, safe).apply()
    }

    /**
     * The play mode key is stored and returned as given with no check, and defaults to "sequence".
     */
    fun getPlayMode(context: Context): String =
        prefs(context).getString(KEY_PLAY_MODE, "sequence") ?: "sequence"

    fun setPlayMode(context: Context, modeKey: String) {
        prefs(context).edit().putString(KEY_PLAY_MODE, modeKey).apply()
    }

    fun isHardwareAccelerationEnabled(context: Context): Boolean =
        prefs(context).getBoolean(KEY_HARDWARE_ACCELERATION, true)

    fun setHardwareAccelerationEnabled(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(KEY_HARDWARE_ACCELERATION, enabled).apply()
    }

    /**
     * Any stored value other than name, date or size reads as "name".
     */
    fun getSortMode(context: Context): String =
        prefs(context).getString(KEY_SORT_MODE, "name")?.takeIf { it == "name" || it == "date" || it == "size" }
            ?: "name"

    fun setSortMode(context: Context, mode: String) {
        val safe = when (mode) {
            "name", "date", "size" -> mode
            else -> "name"
        }
        prefs(context).edit().putString(KEY_SORT_MODE, safe).apply()
    }

    /** 排序：VR视频置顶（默认开启）。 */
    fun isVrFirstEnabled(context: Context): Boolean =
        prefs(context).getBoolean(KEY_VR_FIRST, true)

    fun setVrFirstEnabled(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(KEY_VR_FIRST, enabled).apply()
    }

    /** 排序方向：asc / desc。未设置或无效时使用排序方式默认值（日期、大小默认 desc）。 */
    fun getSortOrder(context: Context): String {
        // The null default keeps "never set" apart from a stored value. With nothing stored and
        // mode "date", the order is "desc".
        val stored = prefs(context).getString(KEY_SORT_ORDER, null)
        return if (stored == "asc" || stored == "desc") stored else defaultSortOrderFor(getSortMode(context))
    }

    fun setSortOrder(context: Context, order: String) {
        // Any value other than "desc", including a typo, is stored as "asc".
        val safe = if (order == "desc") "desc" else "asc"
        prefs(context).edit().putString(KEY_SORT_ORDER, safe).apply()
    }

    fun defaultSortOrderFor(sortMode: String): String = when (sortMode) {
        "date", "size" -> "desc"
        else -> "asc"
    }

    /**
     * Checks the mode like setSortMode, but also resets the order when the mode changes.
     */
    fun setSortModeWithDefaultOrder(context: Context, mode: String) {
        val safe = when (mode) {
            "name", "date", "size" -> mode
            else -> "name"
        }
        // Compares against the normalized current mode. Switching name to size writes mode and
        // "desc" in one edit. Picking the same mode again keeps the order the user chose.
        if (safe != getSortMode(context)) {
            prefs(context).edit()
                .putString(KEY_SORT_MODE, safe)
                .putString(KEY_SORT_ORDER, defaultSortOrderFor(safe))
                .apply()
        } else {
            prefs(context).edit().putString(KEY_SORT_MODE, safe).apply()
        }
    }

    /** 记住每个视频的播放设置（默认开启）。 */
    fun isRememberVideoSettingsEnabled(context: Context): Boolean =
        prefs(context).getBoolean(KEY_REMEMBER_VIDEO_SETTINGS, true)

    fun setRememberVideoSettingsEnabled(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(KEY_REMEMBER_VIDEO_SETTINGS, enabled).apply()
    }

    /** 全局默认亮度，范围 -1..1，默认 -1。 */
    fun getBrightness(context: Context): Float =
        prefs(context).getFloat(KEY_BRIGHTNESS, -1f).coerceIn(-1f, 1f)

    /**
     * Out-of-range values are clamped before storing: 1.5 is saved as 1.
     */
    fun setBrightness(context: Context, brightness: Float) {
        prefs(context).edit().putFloat(KEY_BRIGHTNESS, brightness.coerceIn(-1f, 1f)).apply()
    }

    /**
     * Removes every key in this file, so every getter then returns its default. The in-memory
     * values change at once, while apply() writes to disk in the background.
     */
    fun reset(context: Context) {
        prefs(context).edit().clear().apply()
    }
}
