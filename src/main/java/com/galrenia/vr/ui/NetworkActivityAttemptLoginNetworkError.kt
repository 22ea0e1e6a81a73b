package com.galrenia.vr.ui

import android.widget.Button
import com.galrenia.vr.R
import com.galrenia.vr.smb.SmbNetworkException
import kotlin.jvm.internal.Lambda

internal class NetworkActivityAttemptLoginNetworkError(
    private val positive: Button,
    private val host: NetworkActivity,
    private val exception: SmbNetworkException
) : Lambda<Unit>(0), () -> Unit {
    override fun invoke() {
        // Restores the connect button for a retry.
        positive.isEnabled = true
        positive.text = host.getString(R.string.l18n_connect)
        // A null exception message is replaced by a generic cannot-connect text in the format.
        host.toast(
            host.getString(
                R.string.l18n_network_error_fmt,
                exception.message ?: host.getString(R.string.l18n_network_cannot_connect_pc)
            )
        )
    }
}
