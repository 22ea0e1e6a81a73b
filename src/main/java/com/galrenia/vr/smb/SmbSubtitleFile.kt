/*
 * Describes one subtitle file beside a video; its MIME type follows its extension.
 */
package com.galrenia.vr.smb

/** 与视频同一目录的一个字幕文件的信息。 */
data class SmbSubtitleFile(
    val name: String,
    /** 相对共享根目录的 SMB 路径。 */
    val path: String,
    val extension: String,
    val size: Long = 0L,
    val lastModified: Long = 0L,
) {
    val mimeType: String get() = SmbSubtitleHelper.mimeTypeOf(extension)

    fun smbUri(host: String, share: String): String = SmbManager.buildSmbUri(host, share, path)
}
