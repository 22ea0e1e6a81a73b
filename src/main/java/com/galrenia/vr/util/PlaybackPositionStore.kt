/*
 * Persists per-video resume points in a private SharedPreferences file, as one string per URI
 * holding position, duration and save time separated by "|". Keys are the prefix plus the hex
 * hashCode of the URI, so two URIs with the same hash share one slot. save writes an entry and
 * then trims the store to the 200 most recently saved; getPosition and getDuration read through
 * parse and return 0 when nothing valid is stored.
 */
package com.galrenia.vr.util

import android.content.Context
import android.content.SharedPreferences

/** 本地保存每个视频的播放进度 */
object PlaybackPositionStore {

    private const val PREFS_NAME = "playback_positions"
    private const val KEY_PREFIX = "p_"
    private const val MAX_ENTRIES = 200
    private const val FIELD_SEP = "|"

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    private fun keyFor(uri: String): String = "$KEY_PREFIX${Integer.toHexString(uri.hashCode())}"

    fun save(context: Context, uri: String, positionMs: Long, durationMs: Long) {
        // Non-positive values are never written, and parse rejects them too.
        if (uri.isBlank() || positionMs <= 0 || durationMs <= 0) return
        val p = prefs(context)
        // A stored value looks like 90000|3600000|t, where t is the save time in epoch
        // milliseconds.
        p.edit().putString(keyFor(uri), "$positionMs$FIELD_SEP$durationMs${FIELD_SEP}${System.currentTimeMillis()}").apply()
        // apply updates the in-memory map at once, so the trim below already counts the new entry.
        trimIfNeeded(p)
    }

    fun getPosition(context: Context, uri: String): Long = parse(context, uri)?.first ?: 0L

    fun getDuration(context: Context, uri: String): Long = parse(context, uri)?.second ?: 0L

    fun clear(context: Context, uri: String) {
        if (uri.isBlank()) return
        prefs(context).edit().remove(keyFor(uri)).apply()
    }

    fun clearAll(context: Context) {
        prefs(context).edit().clear().apply()
    }

    private fun parse(context: Context, uri: String): Pair<Long, Long>? {
        if (uri.isBlank()) return null
        val raw = prefs(context).getString(keyFor(uri), null) ?: return null
        // Only the first two fields are read here; the save time is used only by trimming.
        val parts = raw.split(FIELD_SEP)
        if (parts.size < 2) return null
        val pos = parts[0].toLongOrNull() ?: return null
        val dur = parts[1].toLongOrNull() ?: return null
        if (pos <= 0 || dur <= 0) return null
        return pos to dur
    }

    /** Drops the oldest saved entries (by save time) beyond [MAX_ENTRIES]. */
    private fun trimIfNeeded(prefs: SharedPreferences) {
        val all = prefs.all.entries
            .filter { it.key.startsWith(KEY_PREFIX) && it.value is String }
            .mapNotNull { entry ->
                val segs = (entry.value as String).split(FIELD_SEP)
                // Entries without a parsable third field are not counted and are never trimmed.
                if (segs.size < 3) {
                    null
                } else {
                    val t = segs[2].toLongOrNull()
                    if (t != null) entry.key to t else null
                }
            }
            .sortedBy { it.second }
        if (all.size <= MAX_ENTRIES) return
        // With 203 dated entries, the 3 with the oldest save times are removed.
        val remove = all.take(all.size - MAX_ENTRIES)
        val edit = prefs.edit()
        remove.forEach { edit.remove(it.first) }
        edit.apply()
    }
}
