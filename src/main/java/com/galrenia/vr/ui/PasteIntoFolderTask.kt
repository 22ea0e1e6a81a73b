package com.galrenia.vr.ui

import com.galrenia.vr.util.FileOpHelper
import com.galrenia.vr.util.FileOpResult

import java.io.File

/** 粘贴单个文件到新建的文件夹任务 */
internal class PasteIntoFolderTask(
    private val single: FileOpHelper.Clipboard,
    private val folder: File
) : () -> FileOpResult {
    /**
     * The single clipboard item goes into the new folder, moved when isCut.
     */
    override fun invoke(): FileOpResult =
        FileOpHelper.paste(single.file, folder, single.isCut)
}
