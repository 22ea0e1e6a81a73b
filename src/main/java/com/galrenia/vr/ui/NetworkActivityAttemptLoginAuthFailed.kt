/*
 * Handles a login rejected for bad credentials: it re-enables the connect button, resets its label
 * and shows a wrong-credentials toast.
 */
package com.galrenia.vr.ui

import android.widget.Button
import com.galrenia.vr.R

internal class NetworkActivityAttemptLoginAuthFailed(
    private val positive: Button,
    private val activity: NetworkActivity
) : () -> Unit {
    override fun invoke() {
        positive.isEnabled = true
        positive.text = activity.getString(R.string.l18n_connect)
        activity.toast(activity.getString(R.string.l18n_network_auth_wrong))
    }
}
