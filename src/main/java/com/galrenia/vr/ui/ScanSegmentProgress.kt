package com.galrenia.vr.ui

import com.galrenia.vr.R

internal class ScanSegmentProgress(
    private val networkActivity: NetworkActivity,
    private val myId: Int,
    private val segment: String,
    private val done: Int,
) : () -> Unit {

    override fun invoke() {
    // Progress from an older scan id is ignored. The found count is the queue size at this moment,
    // against the fixed NetworkActivity.SCAN_HOSTS.
    if (networkActivity.scanId.get() == myId) {
        networkActivity.binding.tvCurrentPath.text = networkActivity.getString(
            R.string.l18n_network_scanning_fmt,
            segment, networkActivity.foundQueue.size, done, NetworkActivity.SCAN_HOSTS,
        )
    }
    }
}
