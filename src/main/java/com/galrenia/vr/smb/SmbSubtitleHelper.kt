/*
 * Matches subtitle files to a video by name and maps subtitle extensions to MIME types. Extensions
 * are compared after trimming whitespace and leading dots and ignoring case.
 */
package com.galrenia.vr.smb

/**
 * 远程（SMB）字幕扫描辅助：在视频所在目录匹配与视频同名的字幕文件。
 */
object SmbSubtitleHelper {
    val SUPPORTED_EXTENSIONS: Set<String> = setOf("srt", "ass", "ssa", "vtt", "ttml")

    fun isSupportedExtension(extension: String): Boolean =
        SUPPORTED_EXTENSIONS.contains(extension.trim().trimStart('.').lowercase())

    /**
     * 判断 [fileName] 是否是 [videoBaseName] 的 sidecar 字幕文件。
     *
     * 支持 `movie.<扩展名>` 与 `movie.en.<扩展名>` 两种命名（不区分大小写）。
     */
    fun isSidecarNameFor(fileName: String, videoBaseName: String): Boolean {
        if (videoBaseName.isEmpty()) {
            return false
        }
        val dot = fileName.lastIndexOf('.')
        // Rejects names with no dot, only a leading dot such as .srt, or a trailing dot.
        if (dot <= 0 || dot == fileName.lastIndex) {
            return false
        }
        val extension = fileName.substring(dot + 1)
        if (!isSupportedExtension(extension)) {
            return false
        }
        val stem = fileName.substring(0, dot)
        val stemLower = stem.lowercase()
        val videoLower = videoBaseName.lowercase()
        // For video Movie, movie.srt and Movie.EN.ass match. movies.srt does not, because the stem
        // must equal the base name or continue it with a dot.
        return stemLower == videoLower || stemLower.startsWith("$videoLower.")
    }

    fun mimeTypeOf(extension: String): String =
        when (extension.trim().trimStart('.').lowercase()) {
            "ass" -> "text/x-ssa"
            "srt" -> "application/x-subrip"
            "ssa" -> "text/x-ssa"
            "vtt" -> "text/vtt"
            "ttml" -> "application/ttml+xml"
            else -> "text/plain"
        }
}
