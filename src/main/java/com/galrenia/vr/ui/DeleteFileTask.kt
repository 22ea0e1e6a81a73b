/*
 * Worker-side callable that deletes one file with FileOpHelper.delete and returns its
 * FileOpResult.
 */
package com.galrenia.vr.ui

import com.galrenia.vr.util.FileOpHelper
import com.galrenia.vr.util.FileOpResult
import java.io.File

/**
 * Delete single file worker task.
 */
class DeleteFileTask(
    private val file: File,
) : () -> FileOpResult {
    override fun invoke(): FileOpResult = FileOpHelper.delete(file)
}
