package com.galrenia.vr.smb

/**
 * 后台预读线程返回的一块数据。
 *
 * @param error 非空时表示该块读取失败。
 */
internal class PrefetchChunk(
    val startPosition: Long,
    val data: ByteArray,
    val length: Int,
    val eof: Boolean = false,
    val error: Exception? = null
)
