/*
 * Runs after a successful login: the host leaves the auth-needed set, the list redraws to drop its
 * hint, the status line names the connected IP, the dialog closes if still open, and browsing
 * starts with the entered credentials.
 */
package com.galrenia.vr.ui

import androidx.appcompat.app.AlertDialog
import com.galrenia.vr.R

/** attemptLogin success branch: clear auth hint, refresh, browse. */
internal class NetworkActivityAttemptLoginSuccess(
    private val activity: NetworkActivity,
    private val ip: String,
    private val dialog: AlertDialog,
    private val user: String,
    private val password: String,
    private val domain: String
) : () -> Unit {
    override fun invoke() {
        activity.authNeededHosts.remove(ip)
        activity.adapter.notifyDataSetChanged()
        activity.binding.tvCurrentPath.text = activity.getString(R.string.l18n_network_connected_fmt, ip)
        if (dialog.isShowing) dialog.dismiss()
        activity.openBrowser(ip, user, password, domain)
    }
}
