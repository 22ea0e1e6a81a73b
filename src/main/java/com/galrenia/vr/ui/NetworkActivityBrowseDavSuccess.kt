/*
 * Delivers a WebDAV directory listing: the in-flight flag and open dialogs are cleared first, then
 * the list dialog opens only if tab 1 is still current.
 */
package com.galrenia.vr.ui

import com.galrenia.vr.net.WebDavEntry

internal class NetworkActivityBrowseDavSuccess(
    private val activity: NetworkActivity,
    private val directoryUrl: String,
    private val entries: List<WebDavEntry>
) : () -> Unit {
    override fun invoke() {
        activity.davRequesting = false
        activity.dismissDavDialogs()
        if (activity.currentTab == 1) {
            activity.showDavListDialog(directoryUrl, entries)
        }
    }
}
