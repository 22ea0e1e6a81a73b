/*
 * Worker-side callable that pastes every file in the multi clipboard into targetDir in one
 * pasteBatch call, passing the clipboard's isCut flag.
 */
package com.galrenia.vr.ui

import com.galrenia.vr.util.FileOpHelper
import java.io.File

/**
 * Batch paste (multi-clipboard) worker task.
 */
class PasteMultiTask(
    private val clipboard: FileOpHelper.MultiClipboard,
    private val targetDir: File,
) : () -> FileOpHelper.BatchResult {
    override fun invoke(): FileOpHelper.BatchResult = FileOpHelper.pasteBatch(clipboard.files, targetDir, clipboard.isCut)
}
