/*
 * Reports a batch paste with success and failure counts in a long toast, updating the action bar
 * and refreshing the list on every outcome.
 */
package com.galrenia.vr.ui

import android.widget.Toast
import com.galrenia.vr.R
import com.galrenia.vr.util.FileOpHelper

/**
 * Batch paste completion handler.
 */
class PasteMultiResultHandler(
    private val activity: LocalVideoActivity,
) : (FileOpHelper.BatchResult) -> Unit {
    override fun invoke(batchResult: FileOpHelper.BatchResult) {
        // Clears the multi clipboard once at least one item succeeded. Example: 2 ok and 1 failed
        // clears it, while 0 ok and 3 failed keeps all files queued.
        if (batchResult.successCount > 0) {
            activity.multiClipboard = null
        }
        activity.updateActionBar()
        Toast.makeText(
            activity,
            activity.getString(R.string.lops_batch_paste_result_fmt, batchResult.successCount, batchResult.failCount),
            Toast.LENGTH_LONG,
        ).show()
        activity.refreshLocalList()
    }
}
