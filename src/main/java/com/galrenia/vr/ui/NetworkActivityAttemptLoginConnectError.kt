/*
 * Handles a login attempt that failed with a general exception: it restores the connect button and
 * toasts a formatted connection-failed message.
 */
package com.galrenia.vr.ui

import android.widget.Button
import com.galrenia.vr.R

internal class NetworkActivityAttemptLoginConnectError(
    private val positive: Button,
    private val activity: NetworkActivity,
    private val exception: Exception
) : () -> Unit {
    override fun invoke() {
        positive.isEnabled = true
        positive.text = activity.getString(R.string.l18n_connect)
        activity.toast(
            activity.getString(
                R.string.l18n_network_connect_failed_fmt,
                exception.message ?: activity.getString(R.string.l18n_unknown_error)
            )
        )
    }
}
