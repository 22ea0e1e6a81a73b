package com.galrenia.vr.ui

import kotlin.jvm.internal.Lambda

internal class NetworkActivityConnectToHostFailed(
    private val host: NetworkActivity,
    private val ip: String,
    private val exception: Exception
) : Lambda<Unit>(0), () -> Unit {
    override fun invoke() {
        // Only the message is forwarded; it may be null.
        host.onConnectFailed(ip, exception.message)
    }
}
