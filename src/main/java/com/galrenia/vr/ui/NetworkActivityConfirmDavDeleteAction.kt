/*
 * Issues one WebDAV delete for a single entry; any exception thrown by the client propagates to
 * whatever runs this action.
 */
package com.galrenia.vr.ui

import com.galrenia.vr.net.WebDavClient
import com.galrenia.vr.net.WebDavEntry

internal class NetworkActivityConfirmDavDeleteAction(
    private val activity: NetworkActivity,
    private val entry: WebDavEntry
) : () -> Unit {
    override fun invoke() {
        WebDavClient.delete(activity.davOperationUrl(entry), activity.davUser, activity.davPassword)
    }
}
