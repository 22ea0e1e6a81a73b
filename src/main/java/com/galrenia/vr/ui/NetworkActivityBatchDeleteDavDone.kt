package com.galrenia.vr.ui

import com.galrenia.vr.R
import com.galrenia.vr.net.WebDavEntry
import kotlin.jvm.internal.Lambda

internal class NetworkActivityBatchDeleteDavDone(
    private val host: NetworkActivity,
    private val items: List<WebDavEntry>,
    private val currentDir: String
) : Lambda<Unit>(2), (Int, Int) -> Unit {
    override fun invoke(success: Int, fail: Int) {
        // Selection mode ends and deleted entries leave the clipboard before currentDir is
        // reloaded.
        host.exitDavSelectionMode()
        host.pruneDavClipboard(items)
        host.toast(host.getString(R.string.dav_ops_batch_delete_result_fmt, success, fail))
        host.browseDavDirectory(currentDir)
    }
}
