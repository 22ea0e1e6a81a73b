/*
 * Worker-side callable that pastes the given source into targetDir. It reads only isCut from the
 * clipboard; the file comes from the separate source parameter, not clipboard.file.
 */
package com.galrenia.vr.ui

import com.galrenia.vr.util.FileOpHelper
import com.galrenia.vr.util.FileOpResult
import java.io.File

/**
 * Paste single file worker task.
 */
class PasteFileTask(
    private val source: File,
    private val targetDir: File,
    private val clipboard: FileOpHelper.Clipboard,
) : () -> FileOpResult {
    override fun invoke(): FileOpResult = FileOpHelper.paste(source, targetDir, clipboard.isCut)
}
