package com.galrenia.vr.ui

import com.galrenia.vr.util.FileOpHelper
import com.galrenia.vr.util.FileOpResult
import java.io.File

/**
 * Create folder worker task.
 */
class CreateDirectoryTask(
    private val targetDir: File,
    private val name: String,
) : () -> FileOpResult {
    /**
     * CreateFolderResultHandler uses the result target, when set, as the new folder.
     */
    override fun invoke(): FileOpResult = FileOpHelper.createDirectory(targetDir, name)
}
