/*
 * Result callback for a video thumbnail load, bound to one holder and its request key.
 */
package com.galrenia.vr.ui

import android.graphics.Bitmap

import com.galrenia.vr.ui.SmbBrowserActivity.SmbEntryAdapter
import com.galrenia.vr.ui.SmbBrowserActivity.SmbEntryAdapter.EntryViewHolder

internal class VideoThumbnailLoaded(
    private val holder: EntryViewHolder,
    private val key: String,
    private val adapter: SmbEntryAdapter
) : (Bitmap?) -> Unit {
    override fun invoke(bitmap: Bitmap?) {
        // A tag mismatch means the holder now shows another request, so this result is ignored.
        if (holder.icon.tag != key) return
        if (bitmap != null) {
            adapter.applyThumbnail(holder, bitmap)
        } else {
            // On a null bitmap, both the tag and the pending video entry are reset for this
            // holder.
            holder.icon.tag = null
            holder.pendingVideoEntry = null
        }
    }
}
