/*
 * Produces square, round-cornered thumbnails of images or of a video's opening frame, and keeps
 * them in a size-bounded in-memory LRU keyed by URI, media kind and pixel size. Callers can peek
 * synchronously with cached(). Otherwise they call load(), which answers on the main thread at
 * once on a hit, or else queues the callback under inFlight so that only one background decode
 * runs per key. The worker decodes through createImageThumbnail or createVideoThumbnail, both of
 * which end in centerCropAndRound. It then stores any result, takes the waiter list and posts the
 * bitmap, or null on failure, to every queued callback.
 */
package com.galrenia.vr.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.LruCache
import java.io.InputStream
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

/** 轻量内存 LRU 缩略图缓存（图片 / 视频首帧，圆角方形） */
object OtgMediaThumbCache {

    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Two daemon worker threads decode in parallel, and being daemons they never keep the process
     * alive.
     */
    private val executor = Executors.newFixedThreadPool(2) { r ->
        Thread(r, "OtgMediaThumb").apply { isDaemon = true }
    }
    /**
     * Lists the callbacks waiting on each key while its decode runs; it is only touched inside
     * synchronized(inFlight), so checking for a key and adding to its list happen as one step.
     */
    private val inFlight = ConcurrentHashMap<String, MutableList<(Bitmap?) -> Unit>>()

    private const val DECODE_TARGET_PX = 256
    private const val MAX_VIDEO_FRAME_SIDE = 512
    /**
     * The budget is in bytes because sizeOf returns byteCount; a 256 px ARGB_8888 thumbnail takes
     * 256*256*4 = 262144 bytes, so about 96 of them fit.
     */
    private const val MAX_MEMORY_BYTES = 24 * 1024 * 1024

    private val memory = object : LruCache<String, Bitmap>(MAX_MEMORY_BYTES) {
        override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount
    }

    /**
     * Lookup that never blocks: returns null on a miss, on a recycled entry, or if building the
     * key throws.
     */
    fun cached(uri: Uri, isVideo: Boolean, sizePx: Int): Bitmap? {
        return try {
            val key = cacheKey(uri, isVideo, sizePx)
            memory.get(key)?.takeIf { !it.isRecycled }
        } catch (_: Exception) { null }
    }

    fun load(context: Context, uri: Uri, isVideo: Boolean, sizePx: Int, callback: (Bitmap?) -> Unit) {
        val appContext = context.applicationContext
        // If the key cannot be built, the caller still gets exactly one callback, with null.
        val key = try { cacheKey(uri, isVideo, sizePx) } catch (_: Exception) {
            callbackOnMain(callback, null)
            return
        }
        // A cache hit returns before inFlight is touched, so no decode is queued.
        memory.get(key)?.takeIf { !it.isRecycled }?.let { callbackOnMain(callback, it); return }
        // Concurrent requests for the same key wait for the single decode in progress
        synchronized(inFlight) {
            // A decode for this key is already pending, so only the callback is added and it
            // receives that decode's result.
            inFlight[key]?.let { it.add(callback); return }
            inFlight[key] = mutableListOf(callback)
        }
        executor.execute {
            @Suppress("TooGenericExceptionCaught")
            val bmp = try {
                if (isVideo) createVideoThumbnail(appContext, uri, sizePx)
                else createImageThumbnail(appContext, uri, sizePx)
            } catch (_: Throwable) { null }
            if (bmp != null) {
                runCatching { memory.put(key, bmp) }
            }
            // The list is removed under the same lock used for adding, so every callback
            // registered before this point is served, and any later request starts a fresh decode.
            val waiters = synchronized(inFlight) { inFlight.remove(key) } ?: emptyList()
            mainHandler.post {
                // Each waiter's exception is swallowed so that one failing callback cannot stop
                // the others.
                waiters.forEach { cb -> try { cb(bmp) } catch (_: Exception) {} }
            }
        }
    }

    private fun cacheKey(uri: Uri, isVideo: Boolean, sizePx: Int): String =
        "${uri}|${if (isVideo) "v" else "i"}|$sizePx"

    private fun callbackOnMain(callback: (Bitmap?) -> Unit, bitmap: Bitmap?) {
        // On the main thread the callback runs synchronously; from any other thread it is posted.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            try { callback(bitmap) } catch (_: Exception) {}
        } else {
            mainHandler.post { try { callback(bitmap) } catch (_: Exception) {} }
        }
    }

    private fun createImageThumbnail(context: Context, uri: Uri, sizePx: Int): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // Bounds-only decoding fills in outWidth/outHeight and returns no bitmap
        val boundsInput = openStream(context, uri) ?: return null
        boundsInput.use { input ->
            BitmapFactory.decodeStream(input, null, bounds)
        }
        // Non-positive bounds mean the stream did not decode as an image.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null

        var sample = 1
        val shortEdge = minOf(bounds.outWidth, bounds.outHeight)
        // The sample doubles while the halved short edge stays at least 256; a 4000x3000 image
        // goes 2, 4, 8, stopping at 8 with a 375 px short edge because 3000/16 = 187 is too small.
        while (shortEdge / (sample * 2) >= DECODE_TARGET_PX) sample *= 2

        val decodeOptions = BitmapFactory.Options().apply {
            inSampleSize = sample
            // RGB_565 uses half the memory of ARGB_8888 but drops alpha.
            inPreferredConfig = Bitmap.Config.RGB_565
        }
        // A second stream is opened because the bounds pass consumed and closed the first.
        val decoded = openStream(context, uri)?.use { input ->
            BitmapFactory.decodeStream(input, null, decodeOptions)
        } ?: return null
        return centerCropAndRound(decoded, sizePx)
    }

    private fun createVideoThumbnail(context: Context, uri: Uri, sizePx: Int): Bitmap? {
        var retriever: MediaMetadataRetriever? = null
        var frame: Bitmap? = null
        try {
            retriever = MediaMetadataRetriever()
            retriever.setDataSource(context, uri)
            // Prefers the sync frame closest to time 0, falling back to the retriever's default
            // frame if that returns null.
            frame = retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
                ?: retriever.getFrameAtTime()
        } catch (_: Throwable) {
            return null
        } finally {
            // The retriever is released on every path, including the early return in the catch.
            try { retriever?.release() } catch (_: Exception) {}
        }
        if (frame == null) return null

        val w = frame.width
        val h = frame.height
        val maxSide = maxOf(w, h)
        // Frames over 512 px on the longer side are scaled down first; 1920x1080 gives ratio
        // 0.2667 and becomes 512x288.
        if (maxSide <= MAX_VIDEO_FRAME_SIDE) return centerCropAndRound(frame, sizePx)
        return try {
            val ratio = MAX_VIDEO_FRAME_SIDE.toFloat() / maxSide.toFloat()
            val nw = (w * ratio).toInt().coerceAtLeast(1)
            val nh = (h * ratio).toInt().coerceAtLeast(1)
            val scaled = Bitmap.createScaledBitmap(frame, nw, nh, true)
            // createScaledBitmap can hand back the same instance, so the frame is recycled only
            // when a new bitmap was made.
            if (scaled != frame) {
                try { frame.recycle() } catch (_: Exception) {}
            }
            centerCropAndRound(scaled, sizePx)
        } catch (_: Throwable) {
            try { frame.recycle() } catch (_: Exception) {}
            null
        }
    }

    private fun openStream(context: Context, uri: Uri): InputStream? =
        try { context.contentResolver.openInputStream(uri) } catch (_: Exception) { null }

    /**
     * Crops the centered square of source, scales it to the target side and draws it through a
     * rounded-rect clip onto a new ARGB_8888 bitmap; source is recycled as well, so callers must
     * not reuse the bitmap they pass in.
     */
    private fun centerCropAndRound(source: Bitmap, sizePx: Int): Bitmap? {
        if (source.isRecycled || source.width <= 0 || source.height <= 0) return null
        // The output side is never below 16 px.
        val target = sizePx.coerceAtLeast(16)
        val srcSize = minOf(source.width, source.height).coerceAtLeast(1)
        // For a 512x288 frame, srcSize is 288, x is 112 and y is 0.
        val x = (source.width - srcSize) / 2
        val y = (source.height - srcSize) / 2
        // An already-square source is used as is rather than copied.
        val cropped = if (x == 0 && y == 0 && srcSize == source.width && srcSize == source.height) {
            source
        } else {
            Bitmap.createBitmap(source, x, y, srcSize, srcSize)
        }
        val scaled = Bitmap.createScaledBitmap(cropped, target, target, true)
        val out = Bitmap.createBitmap(target, target, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
        val rect = RectF(0f, 0f, target.toFloat(), target.toFloat())
        // Corner radius is 18% of the side, for example 46.08 px for a 256 px thumbnail.
        val radius = target * 0.18f
        val path = Path().apply { addRoundRect(rect, radius, radius, Path.Direction.CW) }
        canvas.save()
        canvas.clipPath(path)
        canvas.drawBitmap(scaled, null, rect, paint)
        canvas.restore()
        // Free every intermediate bitmap except the result
        val distinct = linkedSetOf(source, cropped, scaled)
        distinct.forEach { b -> try { if (!b.isRecycled && b !== out) b.recycle() } catch (_: Exception) {} }
        return out
    }
}
