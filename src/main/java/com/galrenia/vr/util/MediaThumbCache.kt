/*
 * Sends thumbnail work for local files to one of two caches. TIFF names go to TiffThumbCache,
 * keyed by the file URI string, and everything else goes to OtgMediaThumbCache with a video flag
 * and a pixel size. init must run first; until then cached returns null and load answers null at
 * once.
 */
package com.galrenia.vr.util

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import java.io.File

/**
 * 本地文件缩略图：视频取首帧、普通图片缩放（经 [OtgMediaThumbCache]），TIFF 经 [TiffThumbCache]。
 * 回调总在主线程。
 */
object MediaThumbCache {

    /**
     * Holds only the application context, so keeping it in a singleton does not hold on to an
     * Activity.
     */
    private var appContext: Context? = null

    fun init(context: Context) {
        appContext = context.applicationContext
    }

    /** 视频或图片文件可生成缩略图。 */
    fun isThumbnailable(file: File): Boolean =
        VideoSort.isVideoFileName(file.name) || FileOpHelper.isImageName(file.name)

    /** 只查缓存，不解码。 */
    fun cached(file: File, sizePx: Int): Bitmap? {
        val context = appContext ?: return null
        val uri = Uri.fromFile(file)
        return if (TiffThumbCache.isTiffFile(file.name)) TiffThumbCache.cached(context, uri.toString())
        else OtgMediaThumbCache.cached(uri, VideoSort.isVideoFileName(file.name), sizePx)
    }

    /** 异步生成缩略图，[callback] 在主线程收到位图（失败为 null）。 */
    fun load(file: File, sizePx: Int, callback: (Bitmap?) -> Unit) {
        val context = appContext ?: return callback(null)
        val uri = Uri.fromFile(file)
        if (TiffThumbCache.isTiffFile(file.name)) TiffThumbCache.request(context, uri.toString(), callback)
        else OtgMediaThumbCache.load(context, uri, VideoSort.isVideoFileName(file.name), sizePx, callback)
    }
}
