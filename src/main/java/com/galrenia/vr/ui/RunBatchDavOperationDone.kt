/*
 * Runs when a batch completes: it clears the busy flag and closes the dialogs, then passes the
 * counts held in the shared IntRefs to onDone, only while tab 1 is current.
 */
package com.galrenia.vr.ui

import kotlin.jvm.internal.Ref

internal class RunBatchDavOperationDone(
    private val networkActivity: NetworkActivity,
    private val onDone: (Int, Int) -> Unit,
    private val success: Ref.IntRef,
    private val failed: Ref.IntRef,
) : () -> Unit {

    override fun invoke() {
    networkActivity.davRequesting = false
    networkActivity.dismissDavDialogs()
    if (networkActivity.currentTab == 1) {
        onDone(success.element, failed.element)
    }
    }
}
