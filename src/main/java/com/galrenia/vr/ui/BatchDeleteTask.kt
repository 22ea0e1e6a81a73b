/*
 * Packs a file list into a no-argument task whose call deletes all of them through one
 * FileOpHelper batch call.
 */
package com.galrenia.vr.ui

import com.galrenia.vr.util.FileOpHelper

import java.io.File

/** 批量删除任务 */
internal class BatchDeleteTask(
    private val files: List<File>
) : () -> FileOpHelper.BatchResult {
    override fun invoke(): FileOpHelper.BatchResult = FileOpHelper.deleteBatch(files)
}
