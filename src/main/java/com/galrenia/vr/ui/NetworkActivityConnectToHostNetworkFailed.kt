package com.galrenia.vr.ui

import com.galrenia.vr.smb.SmbNetworkException
import kotlin.jvm.internal.Lambda

internal class NetworkActivityConnectToHostNetworkFailed(
    private val host: NetworkActivity,
    private val ip: String,
    private val exception: SmbNetworkException
) : Lambda<Unit>(0), () -> Unit {
    override fun invoke() {
        // Only the exception message is passed on, and it may be null.
        host.onConnectNetworkFailed(ip, exception.message)
    }
}
