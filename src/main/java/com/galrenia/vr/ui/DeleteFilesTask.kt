/*
 * Worker-side callable that deletes all given files in one FileOpHelper.deleteBatch call,
 * returning the aggregate BatchResult.
 */
package com.galrenia.vr.ui

import com.galrenia.vr.util.FileOpHelper
import java.io.File

/**
 * Batch delete worker task.
 */
class DeleteFilesTask(
    private val files: List<File>,
) : () -> FileOpHelper.BatchResult {
    override fun invoke(): FileOpHelper.BatchResult = FileOpHelper.deleteBatch(files)
}
