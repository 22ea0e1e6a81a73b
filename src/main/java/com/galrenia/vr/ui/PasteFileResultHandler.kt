/*
 * Handles a single-file paste result. A full success, or CUT_DELETE_FAILED, clears fileClipboard,
 * updates the action bar, toasts and refreshes the list. Any other error only shows an error toast
 * against the source, leaving the clipboard set and the list unrefreshed.
 */
package com.galrenia.vr.ui

import android.widget.Toast
import com.galrenia.vr.R
import com.galrenia.vr.util.FileOpError
import com.galrenia.vr.util.FileOpResult
import java.io.File

/**
 * Paste single file completion handler.
 */
class PasteFileResultHandler(
    private val source: File,
    private val activity: LocalVideoActivity,
) : (FileOpResult) -> Unit {
    override fun invoke(result: FileOpResult) {
        // Uses the result target's name when present, else the source's name.
        val targetName = result.target?.name ?: source.name
        if (result.ok) {
            activity.fileClipboard = null
            activity.updateActionBar()
            Toast.makeText(
                activity,
                activity.getString(R.string.lops_paste_success_fmt, targetName),
                Toast.LENGTH_SHORT,
            ).show()
            activity.refreshLocalList()
            return
        }

        // CUT_DELETE_FAILED takes the same path as success but with a long partial-cut toast
        // instead of an error toast.
        if (result.error == FileOpError.CUT_DELETE_FAILED) {
            activity.fileClipboard = null
            activity.updateActionBar()
            Toast.makeText(
                activity,
                activity.getString(R.string.lops_paste_partial_cut_fmt, targetName),
                Toast.LENGTH_LONG,
            ).show()
            activity.refreshLocalList()
            return
        }

        activity.toastFileOpError(result, source, R.string.lops_copy_failed)
    }
}
