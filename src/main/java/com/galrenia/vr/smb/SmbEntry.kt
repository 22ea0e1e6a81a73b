/*
 * Describes one directory entry and flags files as video by extension and as VR video by keywords
 * in the name.
 */
package com.galrenia.vr.smb

/**
 * SMB 目录条目。
 */
data class SmbEntry(
    val name: String,
    val path: String,
    val isDirectory: Boolean,
    val size: Long = 0L,
    val lastModified: Long = 0L
) {
    /**
     * Takes the text after the last dot, lower-cased; a name without a dot yields an empty
     * extension and is never a video.
     */
    val isVideo: Boolean
        get() = !isDirectory && name.substringAfterLast('.', "")
            .lowercase() in VIDEO_EXTENSIONS

    /**
     * Plain substring match on the whole lower-cased name, so movie_2180.mp4 also counts through
     * 180.
     */
    val isVrVideo: Boolean
        get() = isVideo && VR_KEYWORDS.any { name.lowercase().contains(it) }

    companion object {
        val VIDEO_EXTENSIONS = setOf(
            "mp4", "mkv", "mov", "avi", "ts", "webm", "m4v", "3gp", "flv", "wmv"
        )
        val VR_KEYWORDS = listOf("vr", "360", "180", "sbs", "左右", "全景", "3d")
    }
}
