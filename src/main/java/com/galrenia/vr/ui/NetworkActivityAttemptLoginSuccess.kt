package com.galrenia.vr.ui

import androidx.appcompat.app.AlertDialog
import com.galrenia.vr.R
import kotlin.jvm.internal.Lambda

/** attemptLogin success branch: clear auth hint, refresh, browse. */
internal class NetworkActivityAttemptLoginSuccess(
    private val host: NetworkActivity,
    private val ip: String,
    private val dialog: AlertDialog,
    private val user: String,
    private val password: String,
    private val domain: String
) : Lambda<Unit>(0), () -> Unit {
    override fun invoke() {
        // Removing the host clears its auth hint once the list redraws.
        host.authNeededHosts.remove(ip)
        host.adapter.notifyDataSetChanged()
        host.binding.tvCurrentPath.text = host.getString(R.string.l18n_network_connected_fmt, ip)
        // Guarded because the dialog may already be closed when this runs.
        if (dialog.isShowing) dialog.dismiss()
        host.openBrowser(ip, user, password, domain)
    }
}
