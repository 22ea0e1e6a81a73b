/*
 * Forwards an SMB network failure for a host, along with the exception's possibly null message, to
 * the activity.
 */
package com.galrenia.vr.ui

import com.galrenia.vr.smb.SmbNetworkException

internal class NetworkActivityConnectToHostNetworkFailed(
    private val activity: NetworkActivity,
    private val ip: String,
    private val exception: SmbNetworkException
) : () -> Unit {
    override fun invoke() {
        activity.onConnectNetworkFailed(ip, exception.message)
    }
}
