/*
 * Finishes a WebDAV batch delete: it leaves selection mode, prunes the deleted entries from the
 * clipboard, toasts the success and failure counts, then reloads the current directory.
 */
package com.galrenia.vr.ui

import com.galrenia.vr.R
import com.galrenia.vr.net.WebDavEntry

internal class NetworkActivityBatchDeleteDavDone(
    private val activity: NetworkActivity,
    private val items: List<WebDavEntry>,
    private val currentDir: String
) : (Int, Int) -> Unit {
    override fun invoke(success: Int, fail: Int) {
        activity.exitDavSelectionMode()
        activity.pruneDavClipboard(items)
        activity.toast(activity.getString(R.string.dav_ops_batch_delete_result_fmt, success, fail))
        activity.browseDavDirectory(currentDir)
    }
}
