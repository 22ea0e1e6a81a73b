package com.galrenia.vr.ui

import com.galrenia.vr.util.FileOpHelper
import java.io.File

/**
 * Paste clipboard into the parent folder of the given file.
 */
class PasteIntoParentAction(
    private val single: FileOpHelper.Clipboard?,
    private val activity: LocalVideoActivity,
    private val file: File,
) : () -> Unit {
    /**
     * A single-file clipboard takes precedence; otherwise the multi clipboard goes into the same
     * parent folder.
     */
    override fun invoke() {
        if (single != null) {
            activity.pasteFromClipboard(single.file, file.parentFile)
        } else {
            activity.pasteMultiTo(file.parentFile)
        }
    }
}
