/*
 * Finishes the scan only when myId still equals the current scan id; once a newer scan has
 * started, this does nothing.
 */
package com.galrenia.vr.ui

internal class StartScanFinish(
    private val networkActivity: NetworkActivity,
    private val myId: Int,
) : () -> Unit {

    override fun invoke() {
    if (networkActivity.scanId.get() != myId) return
    networkActivity.finishScan()
    }
}
