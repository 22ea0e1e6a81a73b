package com.galrenia.vr.ui

import com.galrenia.vr.R
import com.galrenia.vr.net.WebDavEntry
import kotlin.jvm.internal.Lambda

internal class NetworkActivityConfirmDavDeleteDone(
    private val host: NetworkActivity,
    private val entry: WebDavEntry,
    private val directoryUrl: String
) : Lambda<Unit>(0), () -> Unit {
    override fun invoke() {
        // Removes the deleted entry from the clipboard, then reloads directoryUrl.
        host.pruneDavClipboard(listOf(entry))
        host.toast(host.getString(R.string.dav_ops_delete_done_fmt, entry.name))
        host.browseDavDirectory(directoryUrl)
    }
}
