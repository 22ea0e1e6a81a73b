/*
 * Reports a batch delete with success and failure counts in a long toast. It then leaves selection
 * mode and reloads the list whatever the counts, so this happens even when every delete failed.
 */
package com.galrenia.vr.ui

import android.widget.Toast
import com.galrenia.vr.R
import com.galrenia.vr.util.FileOpHelper

/**
 * Batch delete completion: show result toast, exit selection mode, refresh list.
 */
class LocalVideoBatchDeleteResultHandler(
    private val activity: LocalVideoActivity,
) : (FileOpHelper.BatchResult) -> Unit {
    override fun invoke(result: FileOpHelper.BatchResult) {
        Toast.makeText(
            activity,
            activity.getString(R.string.lops_batch_delete_result_fmt, result.successCount, result.failCount),
            Toast.LENGTH_LONG,
        ).show()
        activity.exitSelectionMode()
        activity.refreshLocalList()
    }
}
