/*
 * Writes an asynchronously loaded thumbnail only while the ImageView's tag still equals the
 * requested path. A view rebound to another video meanwhile keeps its image, and null bitmaps are
 * ignored.
 */
package com.galrenia.vr.ui

import android.graphics.Bitmap
import android.widget.ImageView

/**
 * Async thumbnail bind callback：只在 icon 仍绑定该视频时写入位图。
 */
class ThumbnailBindCallback(
    private val icon: ImageView,
    private val path: String,
    private val adapter: LocalVideoActivity.VideoAdapter
) : (Bitmap?) -> Unit {
    override fun invoke(bmp: Bitmap?) {
        if (bmp != null && icon.tag == path) {
            adapter.showThumbnail(icon, bmp)
        }
    }
}
