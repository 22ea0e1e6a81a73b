/*
 * Handles a failed DAV operation: it clears the busy flag, closes the dialogs and toasts the
 * message built from e.
 */
package com.galrenia.vr.ui

import com.galrenia.vr.net.WebDavException

internal class RunDavOperationFailed(
    private val networkActivity: NetworkActivity,
    private val e: WebDavException,
) : () -> Unit {

    override fun invoke() {
    networkActivity.davRequesting = false
    networkActivity.dismissDavDialogs()
    networkActivity.toast(networkActivity.davOperationErrorMessage(e))
    }
}
