/*
 * Reacts to a rename result: a success toasts the new name and reloads the folder, and a failure
 * passes the result and the original file to the activity's error toast.
 */
package com.galrenia.vr.ui

import android.widget.Toast

import com.galrenia.vr.R
import com.galrenia.vr.util.FileOpResult

import java.io.File

/** 重命名完成回调 */
internal class RenameResultHandler(
    private val activity: FolderBrowseActivity,
    private val newName: String,
    private val file: File
) : (FileOpResult) -> Unit {
    override fun invoke(result: FileOpResult) {
        if (result.ok) {
            // The toast shows the requested name, not a name read back from the result.
            Toast.makeText(
                activity,
                activity.getString(R.string.lops_rename_success_fmt, newName),
                Toast.LENGTH_SHORT
            ).show()
            activity.refreshFolder()
        } else {
            activity.toastFileOpError(result, file, R.string.lops_rename_failed)
        }
    }
}
