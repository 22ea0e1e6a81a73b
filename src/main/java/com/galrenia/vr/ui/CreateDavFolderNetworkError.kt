/*
 * Handles a network error during folder creation: it clears the busy flag, closes the DAV dialogs
 * and toasts the generic network-error string.
 */
package com.galrenia.vr.ui

import com.galrenia.vr.R

internal class CreateDavFolderNetworkError(
    private val networkActivity: NetworkActivity,
) : () -> Unit {

    override fun invoke() {
    networkActivity.davRequesting = false
    networkActivity.dismissDavDialogs()
    networkActivity.toast(networkActivity.getString(R.string.l18n_dav_error_network))
    }
}
