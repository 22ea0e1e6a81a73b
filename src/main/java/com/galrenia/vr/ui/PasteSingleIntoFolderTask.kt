package com.galrenia.vr.ui

import com.galrenia.vr.util.FileOpHelper
import com.galrenia.vr.util.FileOpResult
import java.io.File

/**
 * Paste single clipboard item into a newly created folder.
 */
class PasteSingleIntoFolderTask(
    private val single: FileOpHelper.Clipboard,
    private val folder: File,
) : () -> FileOpResult {
    /**
     * Uses the clipboard's own file and cut flag, pasting into the new folder.
     */
    override fun invoke(): FileOpResult = FileOpHelper.paste(single.file, folder, single.isCut)
}
