/*
 * Handles a login attempt that failed with an SMB network exception: it re-enables the connect
 * button, resets its label and toasts a formatted network error.
 */
package com.galrenia.vr.ui

import android.widget.Button
import com.galrenia.vr.R
import com.galrenia.vr.smb.SmbNetworkException

internal class NetworkActivityAttemptLoginNetworkError(
    private val positive: Button,
    private val activity: NetworkActivity,
    private val exception: SmbNetworkException
) : () -> Unit {
    override fun invoke() {
        positive.isEnabled = true
        positive.text = activity.getString(R.string.l18n_connect)
        // When the exception message is null, the format argument becomes the cannot-connect-to-PC
        // string instead.
        activity.toast(
            activity.getString(
                R.string.l18n_network_error_fmt,
                exception.message ?: activity.getString(R.string.l18n_network_cannot_connect_pc)
            )
        )
    }
}
