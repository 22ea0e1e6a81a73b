/*
 * Adds ip as a device only when scanning is not canceled and myId still equals the current scan
 * id.
 */
package com.galrenia.vr.ui

internal class ScanSegmentFound(
    private val networkActivity: NetworkActivity,
    private val myId: Int,
    private val ip: String,
) : () -> Unit {

    override fun invoke() {
    if (!networkActivity.canceled && networkActivity.scanId.get() == myId) {
        networkActivity.addDevice(ip)
    }
    }
}
