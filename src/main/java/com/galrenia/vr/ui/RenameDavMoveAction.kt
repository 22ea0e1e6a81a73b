/*
 * Performs a rename as a WebDAV MOVE from the entry's operation URL to destUrl, using the
 * activity's stored user and password; any exception from move reaches the caller.
 */
package com.galrenia.vr.ui

import com.galrenia.vr.net.WebDavClient
import com.galrenia.vr.net.WebDavEntry

internal class RenameDavMoveAction(
    private val networkActivity: NetworkActivity,
    private val entry: WebDavEntry,
    private val destUrl: String,
) : () -> Unit {

    override fun invoke() {
    WebDavClient.move(
    networkActivity.davOperationUrl(entry),
    destUrl,
    networkActivity.davUser,
    networkActivity.davPassword,
    false,
    )
    }
}
