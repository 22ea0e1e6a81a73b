/*
 * Packs a file and a new name into a no-argument task that renames the file through FileOpHelper
 * and returns the result.
 */
package com.galrenia.vr.ui

import com.galrenia.vr.util.FileOpHelper
import com.galrenia.vr.util.FileOpResult

import java.io.File

/** 重命名任务 */
internal class RenameTask(
    private val file: File,
    private val newName: String
) : () -> FileOpResult {
    override fun invoke(): FileOpResult = FileOpHelper.rename(file, newName)
}
