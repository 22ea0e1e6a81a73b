/*
 * Reports a rename. Success toasts the caller-supplied new name rather than one read from the
 * result, then refreshes the list. Failure shows an error toast tied to the original file and does
 * not refresh.
 */
package com.galrenia.vr.ui

import android.widget.Toast
import com.galrenia.vr.R
import com.galrenia.vr.util.FileOpResult
import java.io.File

/**
 * Rename completion handler.
 */
class LocalVideoRenameResultHandler(
    private val activity: LocalVideoActivity,
    private val newName: String,
    private val file: File,
) : (FileOpResult) -> Unit {
    override fun invoke(result: FileOpResult) {
        if (result.ok) {
            Toast.makeText(
                activity,
                activity.getString(R.string.lops_rename_success_fmt, newName),
                Toast.LENGTH_SHORT,
            ).show()
            activity.refreshLocalList()
        } else {
            activity.toastFileOpError(result, file, R.string.lops_rename_failed)
        }
    }
}
