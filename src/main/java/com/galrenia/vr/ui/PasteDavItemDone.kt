/*
 * Handles a successful single paste: a cut clears the clipboard, then a move or copy toast names
 * the item, the action bars refresh and a directory listing reloads.
 */
package com.galrenia.vr.ui

import com.galrenia.vr.R

internal class PasteDavItemDone(
    private val isCut: Boolean,
    private val networkActivity: NetworkActivity,
    private val single: NetworkActivity.DavClipboard,
    private val targetDir: String,
) : () -> Unit {

    override fun invoke() {
    if (isCut) {
        networkActivity.davClipboard = null
    }
    networkActivity.toast(
        networkActivity.getString(
            if (isCut) R.string.dav_ops_paste_move_done_fmt else R.string.dav_ops_paste_copy_done_fmt,
            single.name,
        ),
    )
    networkActivity.updateDavActionBars()
    // Uses the directory currently being browsed, and falls back to targetDir when that URL is
    // empty or whitespace.
    val refreshDir = networkActivity.davCurrentDirUrl.ifBlank { targetDir }
    networkActivity.browseDavDirectory(refreshDir)
    }
}
