/*
 * Tells the activity that connecting to this host requires authentication.
 */
package com.galrenia.vr.ui

internal class NetworkActivityConnectToHostNeedsAuth(
    private val activity: NetworkActivity,
    private val ip: String
) : () -> Unit {
    override fun invoke() {
        activity.onConnectNeedsAuth(ip)
    }
}
