package com.galrenia.vr.net

/** 目录/文件条目（纯数据）。 */
data class WebDavEntry(
    val name: String,          // 文件/目录名
    val href: String,          // href 路径
    val isDirectory: Boolean,
    val size: Long,            // 文件大小
    val mimeType: String,      // 文件 mime
)
