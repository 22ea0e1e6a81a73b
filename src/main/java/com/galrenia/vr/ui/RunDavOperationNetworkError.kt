/*
 * Handles a network error during a DAV operation: it clears the busy flag, closes the dialogs and
 * toasts the generic network-error string.
 */
package com.galrenia.vr.ui

import com.galrenia.vr.R

internal class RunDavOperationNetworkError(
    private val networkActivity: NetworkActivity,
) : () -> Unit {

    override fun invoke() {
    networkActivity.davRequesting = false
    networkActivity.dismissDavDialogs()
    networkActivity.toast(networkActivity.getString(R.string.l18n_dav_error_network))
    }
}
