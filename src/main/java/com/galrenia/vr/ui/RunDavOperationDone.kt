/*
 * Clears the busy flag and the dialogs, then runs onSuccess only when tab 1 is current.
 */
package com.galrenia.vr.ui

internal class RunDavOperationDone(
    private val networkActivity: NetworkActivity,
    private val onSuccess: () -> Unit,
) : () -> Unit {

    override fun invoke() {
    networkActivity.davRequesting = false
    networkActivity.dismissDavDialogs()
    if (networkActivity.currentTab == 1) {
        onSuccess()
    }
    }
}
