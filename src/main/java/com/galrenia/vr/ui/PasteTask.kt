/*
 * Packs a source file and a target directory into a task that pastes through FileOpHelper; from
 * the clipboard, only the isCut flag is read.
 */
package com.galrenia.vr.ui

import com.galrenia.vr.util.FileOpHelper
import com.galrenia.vr.util.FileOpResult

import java.io.File

/** 粘贴/剪切任务 */
internal class PasteTask(
    private val source: File,
    private val targetDir: File,
    private val clipboard: FileOpHelper.Clipboard
) : () -> FileOpResult {
    override fun invoke(): FileOpResult =
        FileOpHelper.paste(source, targetDir, clipboard.isCut)
}
