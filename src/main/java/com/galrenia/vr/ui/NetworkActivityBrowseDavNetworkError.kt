/*
 * Handles a network error during WebDAV browsing by clearing the request flag and dialogs; the
 * toast appears only while tab 1 is current.
 */
package com.galrenia.vr.ui

import com.galrenia.vr.R

internal class NetworkActivityBrowseDavNetworkError(private val activity: NetworkActivity) : () -> Unit {
    override fun invoke() {
        activity.davRequesting = false
        activity.dismissDavDialogs()
        if (activity.currentTab == 1) {
            activity.toast(activity.getString(R.string.l18n_dav_error_network))
        }
    }
}
