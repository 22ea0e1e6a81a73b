package com.galrenia.vr.ui

import com.galrenia.vr.util.FileOpHelper
import java.io.File

/**
 * Paste all clipboard files into a newly created folder.
 */
class PasteMultiIntoFolderTask(
    private val multi: FileOpHelper.MultiClipboard,
    private val folder: File,
) : () -> FileOpHelper.BatchResult {
    override fun invoke(): FileOpHelper.BatchResult {
        // The whole clipboard goes into the new folder; isCut decides copy or move.
        return FileOpHelper.pasteBatch(multi.files, folder, multi.isCut)
    }
}
