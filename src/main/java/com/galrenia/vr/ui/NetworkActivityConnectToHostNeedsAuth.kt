package com.galrenia.vr.ui

import kotlin.jvm.internal.Lambda

internal class NetworkActivityConnectToHostNeedsAuth(
    private val host: NetworkActivity,
    private val ip: String
) : Lambda<Unit>(0), () -> Unit {
    /**
     * Hands off to onConnectNeedsAuth with the IP alone.
     */
    override fun invoke() {
        host.onConnectNeedsAuth(ip)
    }
}
