/*
 * Result callback for a thumbnail load, bound to one view holder and the key it was requested for.
 */
package com.galrenia.vr.ui

import android.graphics.Bitmap

import com.galrenia.vr.ui.SmbBrowserActivity.SmbEntryAdapter
import com.galrenia.vr.ui.SmbBrowserActivity.SmbEntryAdapter.EntryViewHolder

internal class ThumbnailLoaded(
    private val holder: EntryViewHolder,
    private val key: String,
    private val adapter: SmbEntryAdapter
) : (Bitmap?) -> Unit {
    override fun invoke(bitmap: Bitmap?) {
        // If the holder's icon tag no longer equals key, this result is stale and is dropped.
        if (holder.icon.tag != key) return
        if (bitmap != null) {
            adapter.applyThumbnail(holder, bitmap)
        } else {
            // A null bitmap clears the tag, so the holder no longer matches this key.
            holder.icon.tag = null
        }
    }
}
