package com.galrenia.vr.smb

import jcifs.smb.SmbRandomAccessFile

/**
 * 单个 SmbRandomAccessFile 句柄及其已知总长度。
 *
 * 仅供 SmbHandleCache 与 SmbDataSource 在内部传递，对外不暴露。
 */
internal class ReusableSmbHandle(
    val file: SmbRandomAccessFile,
    val length: Long
)
