/*
 * Packs one file or folder into a no-argument task whose call deletes it through FileOpHelper and
 * returns the result.
 */
package com.galrenia.vr.ui

import com.galrenia.vr.util.FileOpHelper
import com.galrenia.vr.util.FileOpResult

import java.io.File

/** 删除单个文件/文件夹任务 */
internal class DeleteTask(
    private val file: File
) : () -> FileOpResult {
    override fun invoke(): FileOpResult = FileOpHelper.delete(file)
}
