package com.galrenia.vr.ui

import android.widget.Button
import com.galrenia.vr.R
import kotlin.jvm.internal.Lambda

internal class NetworkActivityAttemptLoginConnectError(
    private val positive: Button,
    private val host: NetworkActivity,
    private val exception: Exception
) : Lambda<Unit>(0), () -> Unit {
    override fun invoke() {
        // Same button reset as the other login failure handlers.
        positive.isEnabled = true
        positive.text = host.getString(R.string.l18n_connect)
        // A null exception message is replaced by the unknown-error string.
        host.toast(
            host.getString(
                R.string.l18n_network_connect_failed_fmt,
                exception.message ?: host.getString(R.string.l18n_unknown_error)
            )
        )
    }
}
