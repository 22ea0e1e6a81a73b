/*
 * Applies a loaded thumbnail, or a null bitmap, only if the row's image tag still equals this URL,
 * so a row rebound to another URL meanwhile is left alone.
 */
package com.galrenia.vr.ui

import android.graphics.Bitmap

internal class NetworkActivityDavBrowseAdapterLoadThumb(private val holder: NetworkActivity.DavBrowseAdapter.DavRowHolder, private val url: String, private val adapter: NetworkActivity.DavBrowseAdapter) : (Bitmap?) -> Unit {
    override fun invoke(bitmap: Bitmap?) {
        if (holder.thumb.tag == url) {
            adapter.applyThumb(holder, url, bitmap)
        }
    }
}
