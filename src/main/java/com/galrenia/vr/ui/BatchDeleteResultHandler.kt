/*
 * Runs after a batch delete finishes: shows the success and failure counts in a long toast, then
 * leaves selection mode and reloads the folder listing.
 */
package com.galrenia.vr.ui

import android.widget.Toast

import com.galrenia.vr.R
import com.galrenia.vr.util.FileOpHelper

/** 批量删除结果回调 */
internal class BatchDeleteResultHandler(
    private val activity: FolderBrowseActivity
) : (FileOpHelper.BatchResult) -> Unit {
    override fun invoke(result: FileOpHelper.BatchResult) {
        Toast.makeText(
            activity,
            activity.getString(R.string.lops_batch_delete_result_fmt, result.successCount, result.failCount),
            Toast.LENGTH_LONG
        ).show()
        activity.exitSelectionMode()
        activity.refreshFolder()
    }
}
