/*
 * Looks up a cached bitmap by URI, or requests one through a callback.
 */
package com.galrenia.vr.ui

import android.graphics.Bitmap

interface PreviewImageLoader {
    fun getCachedBitmap(uri: String): Bitmap?
    fun requestBitmap(uri: String, position: Int, callback: (Int, Bitmap?, String?) -> Unit)
}
