package com.galrenia.vr.ui

import com.galrenia.vr.net.WebDavClient
import com.galrenia.vr.net.WebDavEntry
import kotlin.jvm.internal.Lambda

internal class NetworkActivityConfirmDavDeleteAction(
    private val host: NetworkActivity,
    private val entry: WebDavEntry
) : Lambda<Unit>(0), () -> Unit {
    override fun invoke() {
        // Any exception from the delete propagates to whoever invokes this.
        WebDavClient.delete(host.davOperationUrl(entry), host.davUser, host.davPassword)
    }
}
