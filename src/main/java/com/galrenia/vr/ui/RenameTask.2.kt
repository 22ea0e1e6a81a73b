package com.galrenia.vr.ui

import com.galrenia.vr.util.FileOpHelper
import com.galrenia.vr.util.FileOpResult
import java.io.File

/**
 * Rename single file worker task.
 */
class RenameTask(
    private val file: File,
    private val newName: String,
) : () -> FileOpResult {
    /**
     * newName is passed through unchanged to FileOpHelper.rename.
     */
    override fun invoke(): FileOpResult = FileOpHelper.rename(file, newName)
}
