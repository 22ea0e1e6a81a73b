/*
 * Keeps playback display settings in one private SharedPreferences file, with one entry for the
 * latest settings and one entry per video. Callers get a per-video key from keyOf and pass it to
 * save and load. Each snapshot is written as a pipe-joined string by serialize and read back by
 * parse. A missing or short value reads back as null.
 */
package com.galrenia.vr.playback

import android.content.Context
import android.content.SharedPreferences

/**
 * 观影自动继承（App 逻辑层，按「视频标识」隔离）。
 *
 * 设计：
 * - [saveLast] / [loadLast]：记录最近一次手动设置，用于「首次播放」继承。
 * - [save] / [load]：按视频标识（uri 优先，其次 title）记录每部视频的设置，回到该视频继续用。
 * - [clear]：清空全部记忆。
 */
object PlaybackMemory {

    private const val PREFS_NAME = "playback_memory"
    /**
     * Per-video entries are stored under "v_" plus the key, so they cannot collide with this name.
     */
    private const val KEY_LAST = "last_settings"

    data class Snapshot(
        val renderMode: String,
        val stereo: String,
        val zoomLevel: Int,
        val dualView: Boolean,
        val gyroEnabled: Boolean,
    )

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /** 保存「最近一次手动设置」（用于首次播放继承）。 */
    fun saveLast(context: Context, snapshot: Snapshot) {
        prefs(context).edit().putString(KEY_LAST, serialize(snapshot)).apply()
    }

    /** 最近一次手动设置；没有则 null。 */
    fun loadLast(context: Context): Snapshot? {
        val raw = prefs(context).getString(KEY_LAST, null) ?: return null
        return parse(raw)
    }

    /** 该视频标识的稳定 key（uri 优先；uri 为空白时回退 title）。 */
    fun keyOf(uri: String, title: String): String =
        Integer.toHexString((if (uri.isNotBlank()) uri else title).hashCode())

    /** 该视频的专属设置；没有则 null。 */
    fun load(context: Context, key: String): Snapshot? {
        val raw = prefs(context).getString("v_$key", null) ?: return null
        return parse(raw)
    }

    /** 保存该视频的专属设置（仅此视频回来时继承）。 */
    fun save(context: Context, key: String, snapshot: Snapshot) {
        prefs(context).edit().putString("v_$key", serialize(snapshot)).apply()
    }

    /** 清空全部记忆。 */
    fun clear(context: Context) {
        // Removes the last-settings entry and every per-video entry together.
        prefs(context).edit().clear().apply()
    }

    /**
     * For example, Snapshot("a", "b", 3, true, false) becomes a|b|3|1|0.
     */
    private fun serialize(s: Snapshot): String = listOf(
        s.renderMode, s.stereo, s.zoomLevel.toString(),
        if (s.dualView) "1" else "0", if (s.gyroEnabled) "1" else "0",
    ).joinToString("|")

    private fun parse(raw: String): Snapshot? = try {
        val p = raw.split('|')
        // Fewer than five parts gives null. A zoom level that is not a number falls back to 2, and
        // any flag other than "1" reads as false.
        if (p.size < 5) null else Snapshot(
            p[0], p[1], p[2].toIntOrNull() ?: 2, p[3] == "1", p[4] == "1",
        )
    } catch (e: Exception) { null }
}
