package com.galrenia.vr.ui

import android.widget.Button
import com.galrenia.vr.R
import kotlin.jvm.internal.Lambda

internal class NetworkActivityAttemptLoginAuthFailed(
    private val positive: Button,
    private val host: NetworkActivity
) : Lambda<Unit>(0), () -> Unit {
    override fun invoke() {
        // Re-enables the connect button and restores its label so the user can retry.
        positive.isEnabled = true
        positive.text = host.getString(R.string.l18n_connect)
        host.toast(host.getString(R.string.l18n_network_auth_wrong))
    }
}
