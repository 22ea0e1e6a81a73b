package com.galrenia.vr.ui

import com.galrenia.vr.R
import kotlin.jvm.internal.Lambda

internal class NetworkActivityBrowseDavNetworkError(private val host: NetworkActivity) : Lambda<Unit>(0), () -> Unit {
    override fun invoke() {
        // Same reset as the other browse outcomes; the toast is limited to tab 1.
        host.davRequesting = false
        host.dismissDavDialogs()
        if (host.currentTab == 1) {
            host.toast(host.getString(R.string.l18n_dav_error_network))
        }
    }
}
