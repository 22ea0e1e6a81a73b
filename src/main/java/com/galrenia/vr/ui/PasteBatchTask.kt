/*
 * Packs a multi-file clipboard and a target directory into a no-argument task that runs one
 * FileOpHelper batch paste, as cut or copy per isCut.
 */
package com.galrenia.vr.ui

import com.galrenia.vr.util.FileOpHelper

import java.io.File

/** 批量粘贴/剪切任务 */
internal class PasteBatchTask(
    private val clipboard: FileOpHelper.MultiClipboard,
    private val targetDir: File
) : () -> FileOpHelper.BatchResult {
    override fun invoke(): FileOpHelper.BatchResult =
        FileOpHelper.pasteBatch(clipboard.files, targetDir, clipboard.isCut)
}
