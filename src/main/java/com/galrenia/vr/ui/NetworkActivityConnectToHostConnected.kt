/*
 * Reports a successful host connection, substituting default SmbCredentials when no candidate
 * credentials were supplied.
 */
package com.galrenia.vr.ui

import com.galrenia.vr.smb.SmbCredentials

internal class NetworkActivityConnectToHostConnected(
    private val activity: NetworkActivity,
    private val ip: String,
    private val candidate: SmbCredentials?
) : () -> Unit {
    override fun invoke() {
        activity.onConnected(ip, candidate ?: SmbCredentials())
    }
}
