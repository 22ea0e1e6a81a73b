/*
 * Packs a multi-file clipboard and a destination folder into a task that pastes every clipboard
 * file there, as cut or copy per the clipboard's isCut flag.
 */
package com.galrenia.vr.ui

import com.galrenia.vr.util.FileOpHelper

import java.io.File

/** 批量粘贴到文件夹任务 */
internal class PasteBatchIntoFolderTask(
    private val multi: FileOpHelper.MultiClipboard,
    private val folder: File
) : () -> FileOpHelper.BatchResult {
    override fun invoke(): FileOpHelper.BatchResult =
        FileOpHelper.pasteBatch(multi.files, folder, multi.isCut)
}
