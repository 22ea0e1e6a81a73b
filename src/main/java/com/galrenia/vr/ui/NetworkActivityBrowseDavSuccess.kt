package com.galrenia.vr.ui

import com.galrenia.vr.net.WebDavEntry
import kotlin.jvm.internal.Lambda

internal class NetworkActivityBrowseDavSuccess(
    private val host: NetworkActivity,
    private val directoryUrl: String,
    private val entries: List<WebDavEntry>
) : Lambda<Unit>(0), () -> Unit {
    override fun invoke() {
        // The flag resets even when the listing is not shown.
        host.davRequesting = false
        host.dismissDavDialogs()
        // The listing appears only while tab 1 is current.
        if (host.currentTab == 1) {
            host.showDavListDialog(directoryUrl, entries)
        }
    }
}
