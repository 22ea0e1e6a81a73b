/*
 * Handles a folder-creation result: failure shows an error toast; success announces the folder
 * and, if either clipboard holds items, pastes them into it through runFileOp or runBatchOp.
 * Otherwise it refreshes the action bar and list directly, since no paste result handler will.
 */
package com.galrenia.vr.ui

import android.widget.Toast
import com.galrenia.vr.R
import com.galrenia.vr.util.FileOpResult
import java.io.File

/**
 * Create folder completion: on success, optionally immediately paste pending clipboard
 * (single or multi) into the newly created directory.
 */
class CreateFolderResultHandler(
    private val activity: LocalVideoActivity,
    private val targetDir: File,
) : (FileOpResult) -> Unit {
    override fun invoke(createResult: FileOpResult) {
        if (!createResult.ok) {
            activity.toastFileOpError(createResult, targetDir, R.string.lops_folder_create_failed)
            return
        }

        // Falls back to the requested directory when the result carries no target file.
        val folder = createResult.target ?: targetDir
        Toast.makeText(
            activity,
            activity.getString(R.string.lops_folder_created_fmt, folder.name),
            Toast.LENGTH_SHORT,
        ).show()

        val single = activity.fileClipboard
        val multi = activity.multiClipboard
        if (single == null && multi == null) {
            activity.updateActionBar()
            activity.refreshLocalList()
            return
        }

        // When both clipboards are set, only the single one is pasted; the multi clipboard is used
        // only when single is null.
        if (single != null) {
            activity.runFileOp(
                PasteSingleIntoFolderTask(single, folder),
                PasteSingleResultHandler(single, activity),
            )
        } else if (multi != null) {
            activity.runBatchOp(
                PasteMultiIntoFolderTask(multi, folder),
                PasteMultiResultHandler(activity),
            )
        }
    }
}
