/*
 * Predicate that selects regular files whose names TiffThumbCache recognises as TIFF.
 */
package com.galrenia.vr.ui

import com.galrenia.vr.util.TiffThumbCache

import java.io.File

/** 过滤 TIFF 文件用于缩略图加载 */
internal object TiffFileFilter : (File) -> Boolean {
    override fun invoke(file: File): Boolean =
        try { file.isFile && TiffThumbCache.isTiffFile(file.name) } catch (_: Exception) { false }
}
