/*
 * Pairs one playable address with a display title, plus optional SMB navigation fields that
 * default to empty.
 */
package com.galrenia.vr.playback

/**
 * 播放项：一个可播放地址 + 展示名 + SMB 目录导航元信息（[smbHost]/[smbShare]/[smbPath]，默认为空）。
 */
data class PlayItem(
    val uri: String,
    val title: String,
    val smbHost: String = "",
    val smbShare: String = "",
    val smbPath: String = "",
) {
    val isSmb: Boolean get() = uri.startsWith("smb://", ignoreCase = true)
}
