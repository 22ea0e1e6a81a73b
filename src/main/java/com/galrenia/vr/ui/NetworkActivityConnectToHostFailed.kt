/*
 * Forwards a host connection failure and its possibly null message to the activity.
 */
package com.galrenia.vr.ui

internal class NetworkActivityConnectToHostFailed(
    private val activity: NetworkActivity,
    private val ip: String,
    private val exception: Exception
) : () -> Unit {
    override fun invoke() {
        activity.onConnectFailed(ip, exception.message)
    }
}
