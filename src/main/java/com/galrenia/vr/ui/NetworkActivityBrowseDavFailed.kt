package com.galrenia.vr.ui

import com.galrenia.vr.net.WebDavException
import kotlin.jvm.internal.Lambda

internal class NetworkActivityBrowseDavFailed(
    private val host: NetworkActivity,
    private val exception: WebDavException
) : Lambda<Unit>(0), () -> Unit {
    override fun invoke() {
        host.davRequesting = false
        host.dismissDavDialogs()
        // Dialogs always close; the error toast appears only while tab 1 is current.
        if (host.currentTab == 1) host.toast(host.davErrorMessage(exception))
    }
}
