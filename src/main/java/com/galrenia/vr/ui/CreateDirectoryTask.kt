/*
 * Packs a parent directory and a new folder name into a no-argument task that creates the folder
 * through FileOpHelper and returns its result.
 */
package com.galrenia.vr.ui

import com.galrenia.vr.util.FileOpHelper
import com.galrenia.vr.util.FileOpResult

import java.io.File

/** 创建文件夹任务 */
internal class CreateDirectoryTask(
    private val targetDir: File,
    private val name: String
) : () -> FileOpResult {
    override fun invoke(): FileOpResult =
        FileOpHelper.createDirectory(targetDir, name)
}
