package com.galrenia.vr.ui

import com.galrenia.vr.net.WebDavClient
import com.galrenia.vr.net.WebDavEntry
import kotlin.jvm.internal.Lambda

/** WebDAV delete worker: returns (success, failure) counts. */
internal class NetworkActivityBatchDeleteDavCounts(
    private val items: List<WebDavEntry>,
    private val host: NetworkActivity
) : Lambda<Pair<Int, Int>>(0), () -> Pair<Int, Int> {
    override fun invoke(): Pair<Int, Int> {
        var success = 0
        var fail = 0
        // Each item is deleted on its own; a failure is counted and does not stop the rest.
        items.forEach { item ->
            try {
                WebDavClient.delete(host.davOperationUrl(item), host.davUser, host.davPassword)
                success++
            } catch (e: Exception) {
                fail++
            }
        }
        // success plus fail always equals items.size.
        return success to fail
    }
}
