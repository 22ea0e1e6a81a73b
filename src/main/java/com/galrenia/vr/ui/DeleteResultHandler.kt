/*
 * Reacts to a single delete result: success toasts the deleted name and reloads the folder, and
 * failure goes to the activity's error toast.
 */
package com.galrenia.vr.ui

import android.widget.Toast

import com.galrenia.vr.R
import com.galrenia.vr.util.FileOpResult

import java.io.File

/** 删除结果回调 */
internal class DeleteResultHandler(
    private val activity: FolderBrowseActivity,
    private val file: File
) : (FileOpResult) -> Unit {
    override fun invoke(result: FileOpResult) {
        if (result.ok) {
            Toast.makeText(
                activity,
                activity.getString(R.string.lops_deleted_fmt, file.name),
                Toast.LENGTH_SHORT
            ).show()
            activity.refreshFolder()
        } else {
            // No refresh on failure, so the listing stays as it was.
            activity.toastFileOpError(result, file, R.string.lops_delete_failed)
        }
    }
}
