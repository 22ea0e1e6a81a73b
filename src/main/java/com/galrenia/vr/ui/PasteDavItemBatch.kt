/*
 * Pastes each clipboard item into targetDir in list order and returns the pair (succeeded,
 * failed).
 */
package com.galrenia.vr.ui

internal class PasteDavItemBatch(
    private val items: List<NetworkActivity.DavClipboard>,
    private val networkActivity: NetworkActivity,
    private val targetDir: String,
) : () -> Pair<Int, Int> {

    override fun invoke(): Pair<Int, Int> {
    var success = 0
    var failed = 0
    for (item in items) {
        try {
            networkActivity.performDavPaste(item, targetDir)
            success += 1
        } catch (e: Exception) {
            // Any exception counts as one failure and the loop moves on, so one bad item never
            // stops the rest; an empty list gives (0, 0).
            failed += 1
        }
    }
    return Pair(success, failed)
    }
}
