/*
 * Handles a single-clipboard paste result. Success and CUT_DELETE_FAILED clear fileClipboard and
 * update the action bar with a short or long toast, while other errors toast against the
 * clipboard's file. Unlike PasteFileResultHandler, the list is refreshed on every outcome,
 * failures included.
 */
package com.galrenia.vr.ui

import android.widget.Toast
import com.galrenia.vr.R
import com.galrenia.vr.util.FileOpError
import com.galrenia.vr.util.FileOpHelper
import com.galrenia.vr.util.FileOpResult

/**
 * Paste single clipboard item completion handler.
 */
class PasteSingleResultHandler(
    private val single: FileOpHelper.Clipboard,
    private val activity: LocalVideoActivity,
) : (FileOpResult) -> Unit {
    override fun invoke(pasteResult: FileOpResult) {
        // Prefers the result target's name, falling back to the clipboard file's name.
        val targetName = pasteResult.target?.name ?: single.file.name
        if (pasteResult.ok) {
            activity.fileClipboard = null
            activity.updateActionBar()
            Toast.makeText(
                activity,
                activity.getString(R.string.lops_paste_success_fmt, targetName),
                Toast.LENGTH_SHORT,
            ).show()
        } else if (pasteResult.error == FileOpError.CUT_DELETE_FAILED) {
            activity.fileClipboard = null
            activity.updateActionBar()
            Toast.makeText(
                activity,
                activity.getString(R.string.lops_paste_partial_cut_fmt, targetName),
                Toast.LENGTH_LONG,
            ).show()
        } else {
            activity.toastFileOpError(pasteResult, single.file, R.string.lops_copy_failed)
        }
        activity.refreshLocalList()
    }
}
