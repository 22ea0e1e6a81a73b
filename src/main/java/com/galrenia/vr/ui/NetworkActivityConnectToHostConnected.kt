package com.galrenia.vr.ui

import com.galrenia.vr.smb.SmbCredentials
import kotlin.jvm.internal.Lambda

internal class NetworkActivityConnectToHostConnected(
    private val host: NetworkActivity,
    private val ip: String,
    private val candidate: SmbCredentials?
) : Lambda<Unit>(0), () -> Unit {
    override fun invoke() {
        // A null candidate becomes SmbCredentials(), so onConnected always gets non-null
        // credentials.
        host.onConnected(ip, candidate ?: SmbCredentials())
    }
}
