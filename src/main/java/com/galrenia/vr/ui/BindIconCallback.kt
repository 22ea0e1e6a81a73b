/*
 * Receives a loaded thumbnail bitmap and hands it to the adapter for one icon view.
 */
package com.galrenia.vr.ui

import android.graphics.Bitmap
import android.widget.ImageView

/** 绑定回调 invoke，含 tag 校验避免复用错位 */
internal class BindIconCallback(
    private val icon: ImageView,
    private val path: String,
    private val adapter: FolderBrowseActivity.FileAdapter
) : (Bitmap?) -> Unit {
    override fun invoke(bmp: Bitmap?) {
        // The tag check drops a bitmap for a view that now shows another path; a null bitmap is
        // ignored.
        if (bmp != null && icon.tag == path) {
            adapter.showThumbnail(icon, bmp)
        }
    }
}
