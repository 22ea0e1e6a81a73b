/*
 * Finds a subtitle file beside a local video, turns subtitle content into a UTF-8 cache file with
 * an optional timing shift, and stores the player's subtitle style. Preparation runs
 * readSubtitleBytes, then prepareSubtitleFromBytes, which decodes with decodeSubtitleBytes, calls
 * shiftTimestamps only for a non-zero offset, and passes the text to writeTempSubtitleFile, which
 * trims the cache before writing. A null from any stage stops the chain and is returned to the
 * caller. loadStyle and saveStyle share one preference file and clamp size to 16–28 and position
 * to 0–2.
 */
package com.galrenia.vr.ui

import android.content.Context
import android.net.Uri
import android.util.Log
import java.io.File
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.Charset
import java.nio.charset.CodingErrorAction
import java.util.Locale

/**
 * 播放页外部字幕工具：同名文件匹配、字幕文件预处理（偏移/编码转换）、样式持久化。
 */
object PlaybackSubtitleHelper {

    private const val TAG = "PlaybackSubtitleHelper"
    private const val PREFS_NAME = "player_subtitle_settings"
    private const val KEY_TEXT_SIZE = "text_size_sp"
    private const val KEY_COLOR = "text_color"
    private const val KEY_OUTLINE = "outline"
    private const val KEY_BOTTOM_POSITION = "bottom_position"
    private const val CACHE_DIR_NAME = "subtitle_cache"
    /**
     * trimCache leaves at most 19 files before each write, so the directory holds 20 files once
     * the new one is written.
     */
    private const val MAX_CACHE_FILES = 20

    /**
     * Order matters: the search tries these extensions in turn, so a video with both a .srt and a
     * .ass beside it gets the .srt.
     */
    private val SUBTITLE_EXTENSIONS = listOf("srt", "ass", "ssa", "vtt", "ttml")

    data class SubtitleStyle(
        val textSizeSp: Float = 20f,
        val color: Int = android.graphics.Color.WHITE,
        val outline: Boolean = true,
        val bottomPosition: Int = 0
    ) {
        // Index 0, 1 or 2 follows the order of POSITION_NAMES; any other value falls back to 0,
        // and position 2 gives 0.16f.
        fun getBottomPaddingFraction(): Float = when (bottomPosition) {
            1 -> 0.08f
            2 -> 0.16f
            else -> 0f
        }
    }

    /**
     * Same bounds as the clamp in loadStyle and saveStyle.
     */
    val SIZE_OPTIONS = floatArrayOf(16f, 20f, 24f, 28f)
    /**
     * Parallel to COLOR_NAMES_ZH and COLOR_NAMES_EN by index, so a new colour needs a name added
     * to both arrays.
     */
    val COLOR_OPTIONS = intArrayOf(
        android.graphics.Color.WHITE,
        0xFFFFEB3B.toInt(),
        0xFF00E5FF.toInt()
    )
    val COLOR_NAMES_ZH = arrayOf("白色", "黄色", "青色")
    val COLOR_NAMES_EN = arrayOf("White", "Yellow", "Cyan")
    val POSITION_NAMES_ZH = arrayOf("低", "中", "高")
    val POSITION_NAMES_EN = arrayOf("Low", "Middle", "High")

    /**
     * Stored values are clamped on load, so a stored size of 40f loads as 28f; the colour is not
     * checked against COLOR_OPTIONS.
     */
    fun loadStyle(context: Context): SubtitleStyle {
        val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        return SubtitleStyle(
            textSizeSp = prefs.getFloat(KEY_TEXT_SIZE, 20f).coerceIn(16f, 28f),
            color = prefs.getInt(KEY_COLOR, android.graphics.Color.WHITE),
            outline = prefs.getBoolean(KEY_OUTLINE, true),
            bottomPosition = prefs.getInt(KEY_BOTTOM_POSITION, 0).coerceIn(0, 2)
        )
    }

    /**
     * Writes the same keys loadStyle reads, with the same clamps; apply() commits asynchronously.
     */
    fun saveStyle(context: Context, style: SubtitleStyle) {
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putFloat(KEY_TEXT_SIZE, style.textSizeSp.coerceIn(16f, 28f))
            .putInt(KEY_COLOR, style.color)
            .putBoolean(KEY_OUTLINE, style.outline)
            .putInt(KEY_BOTTOM_POSITION, style.bottomPosition.coerceIn(0, 2))
            .apply()
    }

    /** 在视频同目录查找与视频同名的字幕文件 */
    fun findSameNameSubtitle(videoUri: String): Uri? {
        if (videoUri.isBlank()) return null
        val parsed = Uri.parse(videoUri)
        val scheme = parsed.scheme
        // Only a bare path (no scheme) or a file URI is accepted; other schemes such as content
        // return null because no directory can be listed.
        if (!scheme.isNullOrEmpty() && scheme != "file") return null
        val videoPath = parsed.path ?: return null
        return findSameNameSubtitleForFile(File(videoPath))
    }

    private fun findSameNameSubtitleForFile(videoFile: File): Uri? {
        if (!videoFile.isFile) return null
        val parent = videoFile.parentFile ?: return null
        // Removes the last extension, e.g. "movie.mkv" gives "movie"; a name with no dot is kept
        // whole, and ".mkv" gives "", which the next check rejects.
        val baseName = videoFile.name.substringBeforeLast('.', videoFile.name)
        if (baseName.isBlank()) return null
        val entries = parent.listFiles() ?: return null
        for (ext in SUBTITLE_EXTENSIONS) {
            val candidateName = "$baseName.$ext"
            // The whole name is compared case-insensitively, so "Movie.SRT" matches base "Movie"
            // but "movie.en.srt" does not.
            val candidate = entries.firstOrNull {
                it.isFile && it.name.equals(candidateName, ignoreCase = true)
            }
            if (candidate != null) return Uri.fromFile(candidate)
        }
        return null
    }

    /**
     * 预处理字幕：字节读取 → 编码检测（UTF-8 BOM/GBK 兜底）→ 时间轴偏移 → 写入缓存文件返回路径。
     *
     * - 读取或编码检测失败时返回 null；
     * - 偏移不为 0 且 mimeType 不支持偏移（如 TTML）时返回 null。
     */
    fun prepareSubtitleFile(context: Context, sourceUri: Uri, mimeType: String, offsetMs: Long): Uri? {
        val rawBytes = readSubtitleBytes(context, sourceUri) ?: return null
        return prepareSubtitleFromBytes(context, rawBytes, sourceUri.toString(), mimeType, offsetMs)
    }

    /** 读取字幕字节；失败或内容为空时返回 null。 */
    fun readSubtitleBytes(context: Context, sourceUri: Uri): ByteArray? {
        return try {
            // A null stream from openInputStream yields null; use closes the stream, and the whole
            // file is read into memory.
            context.contentResolver.openInputStream(sourceUri)?.use { it.readBytes() }
                ?.takeIf { it.isNotEmpty() }
        } catch (e: Exception) {
            Log.w(TAG, "读取字幕失败：$sourceUri ${e.message}")
            null
        }
    }

    /** 字节级处理：编码检测 → 偏移 → 写缓存。 */
    fun prepareSubtitleFromBytes(context: Context, rawBytes: ByteArray, cacheKey: String, mimeType: String, offsetMs: Long): Uri? {
        if (rawBytes.isEmpty()) return null
        var text = decodeSubtitleBytes(rawBytes) ?: return null
        if (offsetMs != 0L) {
            // A failed shift aborts preparation rather than falling back to the unshifted text.
            text = shiftTimestamps(text, mimeType, offsetMs) ?: return null
        }
        return writeTempSubtitleFile(context, text, cacheKey, mimeType)
    }

    /** 字节解码：UTF-8 BOM 优先，其次严格 UTF-8，失败回退 GBK。 */
    fun decodeSubtitleBytes(bytes: ByteArray): String? {
        // UTF-8 BOM
        if (bytes.size >= 3 && bytes[0] == 0xEF.toByte() && bytes[1] == 0xBB.toByte() && bytes[2] == 0xBF.toByte()) {
            // Skips the three BOM bytes so the marker does not appear in the text.
            return String(bytes, 3, bytes.size - 3, Charsets.UTF_8)
        }
        // 严格 UTF-8
        try {
            // With REPORT, invalid bytes throw CharacterCodingException instead of being silently
            // replaced, which is what lets the GBK fallback run.
            return Charsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(bytes))
                .toString()
        } catch (_: CharacterCodingException) { /* 非 UTF-8，尝试 GBK */ }
        // GBK 兜底
        return try {
            // The String constructor replaces unmappable bytes instead of throwing, so the catch
            // mainly covers the charset being unavailable.
            String(bytes, Charset.forName("GBK"))
        } catch (e: Exception) {
            Log.w(TAG, "字幕编码识别失败：${e.message}")
            null
        }
    }

    /** 按 mimeType 对所有时间戳应用偏移；mimeType 不支持或未找到时间戳时返回 null。 */
    fun shiftTimestamps(text: String, mimeType: String, offsetMs: Long): String? {
        // Any other type, including TTML, gives null, so a non-zero offset on it makes preparation
        // fail.
        return when (mimeType) {
            "application/x-subrip" -> shiftSrtLike(text, offsetMs, ',')
            "text/vtt" -> shiftSrtLike(text, offsetMs, '.')
            "text/x-ssa" -> shiftAssLike(text, offsetMs)
            else -> null
        }
    }

    /** SRT：`HH:MM:SS,mmm`；VTT：`HH:MM:SS.mmm`（须带小时字段）。 */
    private fun shiftSrtLike(text: String, offsetMs: Long, separator: Char): String? {
        var shifted = false
        // Accepts either separator but writes the given one; any matching pattern is shifted, even
        // inside cue text. Example: 01:02:03,456 plus 1000 ms is 3724456 ms, written as
        // 01:02:04,456, while 00:00:01,500 minus 2000 ms clamps to 00:00:00,000.
        val result = Regex("""(\d{1,2}):(\d{2}):(\d{2})[.,](\d{3})""").replace(text) { match ->
            shifted = true
            val h = match.groupValues[1].toLong()
            val m = match.groupValues[2].toLong()
            val s = match.groupValues[3].toLong()
            val ms = match.groupValues[4].toLong()
            val total = (((h * 60 + m) * 60 + s) * 1000 + ms + offsetMs).coerceAtLeast(0)
            String.format(
                Locale.US, "%02d:%02d:%02d%c%03d",
                total / 3600000, (total / 60000) % 60, (total / 1000) % 60, separator, total % 1000
            )
        }
        // Null tells the caller that no timestamp was found.
        return if (shifted) result else null
    }

    /**
     * ASS/SSA：`Dialogue:` 行的时间字段格式 H:MM:SS.cc（厘秒）。
     * 只偏移每个 `Dialogue:` 行内的前两个时间戳（开始、结束时间）。
     */
    private fun shiftAssLike(text: String, offsetMs: Long): String? {
        var shifted = false
        // With (?m), ^ and $ match at each line, so only Dialogue lines are rewritten and Format
        // or Style lines are left untouched.
        val result = Regex("""(?m)^Dialogue:[^\n]*$""").replace(text) { lineMatch ->
            var timestampIndex = 0
            Regex("""(\d+):(\d{2}):(\d{2})\.(\d{2})""").replace(lineMatch.value) { match ->
                timestampIndex++
                if (timestampIndex > 2) {
                    match.value
                } else {
                    shifted = true
                    val h = match.groupValues[1].toLong()
                    val m = match.groupValues[2].toLong()
                    val s = match.groupValues[3].toLong()
                    val cs = match.groupValues[4].toLong()
                    // Centiseconds become milliseconds and the output truncates back, e.g.
                    // 0:00:05.25 plus 130 ms gives 5380 ms, written as 0:00:05.38, but plus 5 ms
                    // stays 0:00:05.25.
                    val total = (((h * 60 + m) * 60 + s) * 1000 + cs * 10 + offsetMs).coerceAtLeast(0)
                    String.format(
                        Locale.US, "%d:%02d:%02d.%02d",
                        total / 3600000, (total / 60000) % 60, (total / 1000) % 60, (total % 1000) / 10
                    )
                }
            }
        }
        return if (shifted) result else null
    }

    /** 写入应用缓存目录下的独立子目录，返回 file:// Uri。 */
    private fun writeTempSubtitleFile(context: Context, text: String, cacheKey: String, mimeType: String): Uri? {
        return try {
            val dir = File(context.cacheDir, CACHE_DIR_NAME).apply { if (!exists()) mkdirs() }
            // Trimming runs before the write, so the file written in this call is never deleted by
            // it.
            trimCache(dir)
            val ext = extensionForMimeType(mimeType)
            // The name holds the hex hash of cacheKey plus nanoTime, so each call creates a new
            // file even for the same source.
            val file = File(dir, "sub_${Integer.toHexString(cacheKey.hashCode())}_${System.nanoTime()}.$ext")
            file.writeText(text, Charsets.UTF_8)
            Uri.fromFile(file)
        } catch (e: Exception) {
            Log.w(TAG, "写入字幕缓存失败：${e.message}")
            null
        }
    }

    /** 缓存文件达到上限时按修改时间删除最旧的文件，为新文件腾出位置。 */
    private fun trimCache(dir: File) {
        // An unreadable directory returns without deleting anything.
        val files = dir.listFiles()?.filter { it.isFile } ?: return
        if (files.size < MAX_CACHE_FILES) return
        // Deletes the oldest files first: 20 files lose 1 and 25 files lose 6, leaving 19 before
        // the new file.
        files.sortedBy { it.lastModified() }
            .take(files.size - MAX_CACHE_FILES + 1)
            .forEach { it.delete() }
    }

    /**
     * Unknown types, including subrip, get the srt extension.
     */
    private fun extensionForMimeType(mimeType: String): String = when (mimeType) {
        "text/vtt" -> "vtt"
        "text/x-ssa" -> "ass"
        "application/ttml+xml" -> "ttml"
        else -> "srt"
    }
}
