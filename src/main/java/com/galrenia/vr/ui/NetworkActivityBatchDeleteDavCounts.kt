/*
 * Deletes the WebDAV entries one at a time through the activity's operation URL and stored
 * credentials, tallying outcomes.
 */
package com.galrenia.vr.ui

import com.galrenia.vr.net.WebDavClient
import com.galrenia.vr.net.WebDavEntry

/** WebDAV delete worker: returns (success, failure) counts. */
internal class NetworkActivityBatchDeleteDavCounts(
    private val items: List<WebDavEntry>,
    private val activity: NetworkActivity
) : () -> Pair<Int, Int> {
    override fun invoke(): Pair<Int, Int> {
        var success = 0
        var fail = 0
        items.forEach { item ->
            try {
                WebDavClient.delete(activity.davOperationUrl(item), activity.davUser, activity.davPassword)
                success++
            } catch (e: Exception) {
                fail++
            }
        }
        return success to fail
    }
}
