/*
 * After a single WebDAV delete, the entry is pruned from the clipboard, a confirmation naming it
 * is shown, and the containing directory is reloaded.
 */
package com.galrenia.vr.ui

import com.galrenia.vr.R
import com.galrenia.vr.net.WebDavEntry

internal class NetworkActivityConfirmDavDeleteDone(
    private val activity: NetworkActivity,
    private val entry: WebDavEntry,
    private val directoryUrl: String
) : () -> Unit {
    override fun invoke() {
        activity.pruneDavClipboard(listOf(entry))
        activity.toast(activity.getString(R.string.dav_ops_delete_done_fmt, entry.name))
        activity.browseDavDirectory(directoryUrl)
    }
}
