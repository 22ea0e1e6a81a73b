/*
 * Handles the result of pasting a single clipboard file into a newly created folder. A success and
 * CUT_DELETE_FAILED both clear the single clipboard and update the action bar, and they differ
 * only in the toast. Any other error goes to the copy-failed error toast.
 */
package com.galrenia.vr.ui

import android.widget.Toast

import com.galrenia.vr.R
import com.galrenia.vr.util.FileOpError
import com.galrenia.vr.util.FileOpHelper
import com.galrenia.vr.util.FileOpResult

/** 粘贴到文件夹结果回调 invoke（3 分支 + 刷新） */
internal class PasteIntoFolderResultHandler(
    private val single: FileOpHelper.Clipboard,
    private val activity: FolderBrowseActivity
) : (FileOpResult) -> Unit {
    override fun invoke(pasteResult: FileOpResult) {
        // Uses the result's target name, or the source name when no target is reported.
        val targetName = pasteResult.target?.name ?: single.file.name
        when {
            pasteResult.ok -> {
                activity.fileClipboard = null
                activity.updateActionBar()
                Toast.makeText(
                    activity,
                    activity.getString(R.string.lops_paste_success_fmt, targetName),
                    Toast.LENGTH_SHORT
                ).show()
            }
            // This error still clears the clipboard, but it shows a long partial-cut toast.
            pasteResult.error == FileOpError.CUT_DELETE_FAILED -> {
                activity.fileClipboard = null
                activity.updateActionBar()
                Toast.makeText(
                    activity,
                    activity.getString(R.string.lops_paste_partial_cut_fmt, targetName),
                    Toast.LENGTH_LONG
                ).show()
            }
            else -> activity.toastFileOpError(pasteResult, single.file, R.string.lops_copy_failed)
        }
        // The folder is reloaded in every branch, including the failure branch.
        activity.refreshFolder()
    }
}
