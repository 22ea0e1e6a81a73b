/*
 * Reports a single delete: on success it toasts the file's name and refreshes the list; on failure
 * it shows an error toast via the activity and leaves the list unchanged.
 */
package com.galrenia.vr.ui

import android.widget.Toast
import com.galrenia.vr.R
import com.galrenia.vr.util.FileOpResult
import java.io.File

/**
 * Delete single file completion handler.
 */
class DeleteFileResultHandler(
    private val activity: LocalVideoActivity,
    private val file: File,
) : (FileOpResult) -> Unit {
    override fun invoke(result: FileOpResult) {
        if (result.ok) {
            Toast.makeText(
                activity,
                activity.getString(R.string.lops_deleted_fmt, file.name),
                Toast.LENGTH_SHORT,
            ).show()
            activity.refreshLocalList()
        } else {
            activity.toastFileOpError(result, file, R.string.lops_delete_failed)
        }
    }
}
