/*
 * Finishes a create-folder step and, when a clipboard is loaded, continues by pasting into the new
 * folder. A failure shows an error and stops. A success toasts the folder name and then picks a
 * follow-up from the activity's single and multi clipboards.
 */
package com.galrenia.vr.ui

import android.widget.Toast

import com.galrenia.vr.R
import com.galrenia.vr.util.FileOpHelper
import com.galrenia.vr.util.FileOpResult

import java.io.File

/** 文件夹创建结果回调 invoke（含可能的 paste 续接） */
internal class FolderCreatedResultHandler(
    private val activity: FolderBrowseActivity,
    private val targetDir: File
) : (FileOpResult) -> Unit {
    override fun invoke(createResult: FileOpResult) {
        if (!createResult.ok) {
            activity.toastFileOpError(createResult, targetDir, R.string.lops_folder_create_failed)
            return
        }
        // Falls back to the parent directory when the result has no target, so the toast and any
        // paste still have a folder.
        val newDir = createResult.target ?: targetDir
        Toast.makeText(
            activity,
            activity.getString(R.string.lops_folder_created_fmt, newDir.name),
            Toast.LENGTH_SHORT
        ).show()
        val single = activity.fileClipboard
        val multi = activity.multiClipboard
        // With no clipboard, only the action bar and listing are refreshed here.
        when {
            single == null && multi == null -> {
                activity.updateActionBar()
                activity.refreshFolder()
            }
            // The single clipboard wins when both are set; the paste result handlers then do the
            // refresh.
            single != null -> activity.runFileOp(
                PasteIntoFolderTask(single, newDir),
                PasteIntoFolderResultHandler(single, activity)
            )
            multi != null -> activity.runBatchOp(
                PasteBatchIntoFolderTask(multi, newDir),
                BatchPasteResultHandler(activity)
            )
        }
    }
}
