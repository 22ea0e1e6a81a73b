/*
 * Handles a batch paste result by updating the clipboard and action bar, showing the success and
 * failure counts in a long toast, and reloading the folder.
 */
package com.galrenia.vr.ui

import android.widget.Toast

import com.galrenia.vr.R
import com.galrenia.vr.util.FileOpHelper

/** 批量粘贴结果回调 */
internal class BatchPasteResultHandler(
    private val activity: FolderBrowseActivity
) : (FileOpHelper.BatchResult) -> Unit {
    override fun invoke(batchResult: FileOpHelper.BatchResult) {
        // The multi clipboard is cleared only if at least one file succeeded; with 0 successes and
        // 3 failures it stays set, so a later paste uses the same files.
        if (batchResult.successCount > 0) activity.multiClipboard = null
        activity.updateActionBar()
        Toast.makeText(
            activity,
            activity.getString(
                R.string.lops_batch_paste_result_fmt,
                batchResult.successCount,
                batchResult.failCount
            ),
            Toast.LENGTH_LONG
        ).show()
        activity.refreshFolder()
    }
}
