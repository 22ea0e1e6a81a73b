/*
 * Handles the result of pasting one file into the current folder. A success or CUT_DELETE_FAILED
 * clears the single clipboard, updates the action bar, toasts the target name and reloads. Any
 * other error shows the copy-failed toast and leaves the clipboard and listing untouched.
 */
package com.galrenia.vr.ui

import android.widget.Toast

import com.galrenia.vr.R
import com.galrenia.vr.util.FileOpError
import com.galrenia.vr.util.FileOpResult

import java.io.File

/** 粘贴完成结果回调 invoke（3 分支） */
internal class PasteResultHandler(
    private val source: File,
    private val activity: FolderBrowseActivity
) : (FileOpResult) -> Unit {
    override fun invoke(result: FileOpResult) {
        // Uses the result's target name, or the source name when no target is reported.
        val targetName = result.target?.name ?: source.name
        when {
            result.ok -> {
                activity.fileClipboard = null
                activity.updateActionBar()
                Toast.makeText(
                    activity,
                    activity.getString(R.string.lops_paste_success_fmt, targetName),
                    Toast.LENGTH_SHORT
                ).show()
                activity.refreshFolder()
            }
            // Counts as a finished paste for the clipboard, but shows a long partial-cut toast
            // instead of the short success one.
            result.error == FileOpError.CUT_DELETE_FAILED -> {
                activity.fileClipboard = null
                activity.updateActionBar()
                Toast.makeText(
                    activity,
                    activity.getString(R.string.lops_paste_partial_cut_fmt, targetName),
                    Toast.LENGTH_LONG
                ).show()
                activity.refreshFolder()
            }
            else -> activity.toastFileOpError(result, source, R.string.lops_copy_failed)
        }
    }
}
