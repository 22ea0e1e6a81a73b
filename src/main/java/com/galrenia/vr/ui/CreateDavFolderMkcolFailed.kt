/*
 * Handles a failed folder creation: it clears the busy flag, closes the DAV dialogs and toasts the
 * MKCOL-specific message built from e.
 */
package com.galrenia.vr.ui

import com.galrenia.vr.net.WebDavException

internal class CreateDavFolderMkcolFailed(
    private val networkActivity: NetworkActivity,
    private val e: WebDavException,
) : () -> Unit {

    override fun invoke() {
    networkActivity.davRequesting = false
    networkActivity.dismissDavDialogs()
    networkActivity.toast(networkActivity.davMkcolErrorMessage(e))
    }
}
