/*
 * Handles a WebDAV browse failure: it clears the in-flight flag, closes the dialogs and toasts the
 * mapped error only while tab 1 is current.
 */
package com.galrenia.vr.ui

import com.galrenia.vr.net.WebDavException

internal class NetworkActivityBrowseDavFailed(
    private val activity: NetworkActivity,
    private val exception: WebDavException
) : () -> Unit {
    override fun invoke() {
        activity.davRequesting = false
        activity.dismissDavDialogs()
        if (activity.currentTab == 1) activity.toast(activity.davErrorMessage(exception))
    }
}
