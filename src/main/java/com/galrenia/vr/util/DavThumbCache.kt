/*
 * Caches rounded square thumbnails of WebDAV images in a byte-bounded memory LRU and in a JPEG
 * disk cache under the app cache directory. load checks memory first, then merges concurrent
 * requests for the same URL and size into one background job. That job runs loadThumb: it reads
 * the disk file, or else downloads, sample-decodes and saves it. It then center-crops and rounds
 * the image and stores the result in memory. dispatch hands the result to every waiting callback
 * on the main thread. init must run first to enable the disk tier, because without a context every
 * disk step returns early.
 */
package com.galrenia.vr.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.os.Handler
import android.os.Looper
import android.util.LruCache
import com.galrenia.vr.net.WebDavClient
import java.io.File
import java.io.FileOutputStream
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.min

/**
 * WebDAV 缩略图缓存：
 * - 内存 LRU：限制总字节数
 * - 磁盘：JPEG，SHA-1(url) 命名，按修改时间裁剪文件个数
 * - 单例线程池：拉取 + 解码在后台，回调主线程
 * - 同 URL 同尺寸并发合并：避免重复下载
 */
object DavThumbCache {

    /**
     * The budget is counted in bitmap bytes through sizeOf. One 256px ARGB_8888 thumbnail is
     * 256*256*4 = 262144 bytes, so about 96 of them fit.
     */
    private const val MAX_MEMORY_BYTES = 24 * 1024 * 1024
    /**
     * After each save, trimDiskCache deletes the oldest files by modification time until at most
     * this many remain.
     */
    private const val MAX_DISK_FILES = 200
    private const val DISK_DIR_NAME = "dav_thumbs"
    private const val JPEG_QUALITY = 85
    /**
     * Decoding keeps the sampled short side at or above this value, so thumbnails are shrunk from
     * a moderately sized source rather than a full-resolution one.
     */
    private const val DECODE_TARGET_PX = 256
    /**
     * Passed to WebDavClient.getBytes with every download.
     */
    private const val MAX_DOWNLOAD_BYTES = 8 * 1024 * 1024

    /**
     * Set by init and read on the caller's thread in load. While it is null, diskDir returns null
     * and both disk read and disk write are skipped.
     */
    @Volatile
    private var appContext: Context? = null

    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * There are two daemon workers, so at most two downloads or decodes run at once, and the
     * threads never keep the process alive.
     */
    private val executor: ExecutorService = Executors.newFixedThreadPool(2) { r ->
        Thread(r, "DavThumb").apply { isDaemon = true }
    }

    /**
     * Maps a memory key to the callbacks waiting on it. The first caller creates the list and
     * schedules the work. Later callers only append to it. dispatch removes the entry and notifies
     * all of them.
     */
    private val inFlight = ConcurrentHashMap<String, MutableList<(Bitmap?) -> Unit>>()

    private val memory = object : LruCache<String, Bitmap>(MAX_MEMORY_BYTES) {
        override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount
    }

    fun init(context: Context) {
        appContext = context.applicationContext
    }

    /** 立即返回已缓存位图（可能为 null） */
    fun cached(url: String, sizePx: Int): Bitmap? {
        if (url.isEmpty()) return null
        return try {
            memory.get(memoryKey(url, sizePx))?.takeIf { !it.isRecycled }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Callbacks always run on the main thread. They run inline when load is called there and the
     * result is already known; otherwise they are posted.
     */
    fun load(url: String, user: String, password: String, sizePx: Int, callback: (Bitmap?) -> Unit) {
        if (url.isBlank()) {
            callbackOnMain(callback, null)
            return
        }
        val key = memoryKey(url, sizePx)
        val mem = memory.get(key)
        if (mem != null && !mem.isRecycled) {
            callbackOnMain(callback, mem)
            return
        }

        // The check-and-insert is locked on the same monitor as the removal in dispatch. Without
        // the lock, a callback could be appended after dispatch took the list and would never be
        // called.
        synchronized(inFlight) {
            val waiters = inFlight[key]
            if (waiters != null) {
                waiters.add(callback)
                return
            }
            inFlight[key] = mutableListOf(callback)
        }

        val ctx = appContext
        // The memory key keeps the caller's sizePx, but rendering uses at least 16px.
        val target = sizePx.coerceAtLeast(16)
        executor.execute {
            var bmp: Bitmap? = null
            try {
                bmp = loadThumb(ctx, url, user, password, target)
            } catch (_: Throwable) {
                bmp = null
            }
            if (bmp != null) {
                // Only successful results are cached. A null result is delivered, but the next
                // load for that key tries again.
                memory.put(key, bmp)
            }
            dispatch(key, bmp)
        }
    }

    /**
     * The disk file holds the sampled but uncropped image, keyed by URL only, so one file serves
     * every requested size.
     */
    private fun loadThumb(
        ctx: Context?,
        url: String,
        user: String,
        password: String,
        sizePx: Int
    ): Bitmap? {
        // 1) 磁盘命中
        val diskFile = diskFile(ctx, url)
        if (diskFile != null && diskFile.isFile && diskFile.length() > 0) {
            val fromDisk = decodeFileSquare(diskFile, sizePx)
            if (fromDisk != null) return fromDisk
            // An unreadable cached file is removed and the code falls through to a fresh download.
            try { diskFile.delete() } catch (_: Exception) {}
        }
        // 2) 拉取字节并采样解码
        val bytes = try {
            WebDavClient.getBytes(url, user, password, MAX_DOWNLOAD_BYTES)
        } catch (_: Exception) {
            null
        } ?: return null
        val decoded = decodeSampled(bytes) ?: return null
        // The save happens before cropping because centerCropAndRound recycles its source by
        // default.
        saveDisk(ctx, url, decoded)
        return centerCropAndRound(decoded, sizePx)
    }

    private fun diskDir(ctx: Context?): File? {
        if (ctx == null) return null
        return try {
            val dir = File(ctx.cacheDir, DISK_DIR_NAME)
            // Returns null when the directory cannot be created. Callers treat that as having no
            // disk cache.
            if (!dir.exists() && !dir.mkdirs()) return null
            if (!dir.isDirectory) null else dir
        } catch (_: Exception) {
            null
        }
    }

    private fun diskFile(ctx: Context?, url: String): File? {
        val dir = diskDir(ctx) ?: return null
        // The name depends only on the URL, not on the user or the size.
        val name = sha1(url) + ".jpg"
        return File(dir, name)
    }

    private fun saveDisk(ctx: Context?, url: String, bmp: Bitmap) {
        val f = diskFile(ctx, url) ?: return
        var out: FileOutputStream? = null
        try {
            out = FileOutputStream(f)
            bmp.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out)
            out.flush()
        } catch (_: Throwable) {
            // A failed or partial write is deleted so a broken file is not read back as a hit.
            try { f.delete() } catch (_: Exception) {}
        } finally {
            try { out?.close() } catch (_: Exception) {}
        }
        trimDiskCache(ctx)
    }

    private fun trimDiskCache(ctx: Context?) {
        val dir = diskDir(ctx) ?: return
        try {
            val files = dir.listFiles() ?: return
            if (files.size <= MAX_DISK_FILES) return
            val oldestFirst = files.sortedBy { it.lastModified() }
            // For example, 203 files with a limit of 200 means the 3 oldest by modification time
            // are deleted.
            val toDelete = oldestFirst.size - MAX_DISK_FILES
            for (i in 0 until toDelete) {
                try { oldestFirst[i].delete() } catch (_: Exception) {}
            }
        } catch (_: Exception) {
        }
    }

    private fun sha1(text: String): String {
        return try {
            val md = MessageDigest.getInstance("SHA-1")
            val bytes = md.digest(text.toByteArray(StandardCharsets.UTF_8))
            val sb = StringBuilder(bytes.size * 2)
            for (b in bytes) {
                // Each digest byte becomes two lowercase hex digits, so a SHA-1 name is 40
                // characters.
                sb.append(String.format(Locale.US, "%02x", b.toInt() and 0xff))
            }
            sb.toString()
        } catch (_: Exception) {
            // If SHA-1 is unavailable, the hex string of the text's hashCode is used instead.
            Integer.toHexString(text.hashCode())
        }
    }

    private fun decodeSampled(bytes: ByteArray): Bitmap? {
        // The first pass reads only the dimensions. The second pass decodes at the chosen sample
        // size in RGB_565, which uses two bytes per pixel.
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        try {
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts)
        } catch (_: Throwable) {
            return null
        }
        if (opts.outWidth <= 0 || opts.outHeight <= 0) return null
        val sample = sampleSize(opts.outWidth, opts.outHeight)
        val real = BitmapFactory.Options().apply {
            inSampleSize = sample
            inPreferredConfig = Bitmap.Config.RGB_565
        }
        return try {
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, real)
        } catch (_: Throwable) {
            null
        }
    }

    private fun decodeFileSquare(file: File, sizePx: Int): Bitmap? {
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        try {
            BitmapFactory.decodeFile(file.absolutePath, opts)
        } catch (_: Throwable) {
            return null
        }
        if (opts.outWidth <= 0 || opts.outHeight <= 0) return null
        val sample = sampleSize(opts.outWidth, opts.outHeight)
        val real = BitmapFactory.Options().apply {
            inSampleSize = sample
            inPreferredConfig = Bitmap.Config.RGB_565
        }
        val decoded = try {
            BitmapFactory.decodeFile(file.absolutePath, real)
        } catch (_: Throwable) {
            null
        } ?: return null
        return centerCropAndRound(decoded, sizePx)
    }

    /**
     * The sample doubles while the halved short side would still reach the target. For 4000x3000,
     * the short side of 3000 gives 1500, 750 and 375, all of which are at least 256, so the sample
     * becomes 8. The next step would give 187, so it stops at 8 and the decode is about 500x375.
     */
    private fun sampleSize(width: Int, height: Int): Int {
        val shortSide = min(width, height).coerceAtLeast(1)
        var sample = 1
        while (shortSide / (sample * 2) >= DECODE_TARGET_PX) sample *= 2
        return sample
    }

    private fun centerCropAndRound(src: Bitmap, sizePx: Int, recycleSrc: Boolean = true): Bitmap? {
        if (src.isRecycled || src.width <= 0 || src.height <= 0) return null
        val size = sizePx.coerceAtLeast(16)
        // The image is cropped to a centered square. For 500x375, edge is 375, sx is (500-375)/2 =
        // 62 and sy is 0, so a 375x375 square is taken from x=62.
        val edge = min(src.width, src.height).coerceAtLeast(1)
        val sx = (src.width - edge) / 2
        val sy = (src.height - edge) / 2
        val cropped = if (sx == 0 && sy == 0 && edge == src.width && edge == src.height) {
            src
        } else {
            Bitmap.createBitmap(src, sx, sy, edge, edge)
        }
        val scaled = Bitmap.createScaledBitmap(cropped, size, size, true)
        // The output is ARGB_8888 so the corners outside the clip stay transparent. At 256px the
        // corner radius is 256*0.18 = 46.08.
        val out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
        val rect = RectF(0f, 0f, size.toFloat(), size.toFloat())
        val radius = size * 0.18f
        val path = Path().apply { addRoundRect(rect, radius, radius, Path.Direction.CW) }
        canvas.save()
        canvas.clipPath(path)
        canvas.drawBitmap(scaled, null, rect, paint)
        canvas.restore()
        // 释放源图与中间 Bitmap（cropped/scaled），输出位图除外
        val toRecycle = LinkedHashSet<Bitmap>()
        if (recycleSrc) toRecycle.add(src)
        // The identity checks cover a create call returning its own input, so no bitmap is
        // recycled twice and the returned one is never recycled.
        if (cropped !== src) toRecycle.add(cropped)
        if (scaled !== cropped && scaled !== src) toRecycle.add(scaled)
        for (b in toRecycle) {
            try { if (!b.isRecycled && b !== out) b.recycle() } catch (_: Exception) {}
        }
        return out
    }

    private fun dispatch(key: String, bmp: Bitmap?) {
        // The list is taken out under the lock, and then a single post runs every callback. Each
        // callback's exception is swallowed, so one failure does not stop the rest.
        val waiters = synchronized(inFlight) { inFlight.remove(key) } ?: emptyList()
        mainHandler.post {
            for (cb in waiters) {
                try { cb(bmp) } catch (_: Exception) {}
            }
        }
    }

    private fun callbackOnMain(callback: (Bitmap?) -> Unit, bmp: Bitmap?) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            try { callback(bmp) } catch (_: Exception) {}
        } else {
            mainHandler.post {
                try { callback(bmp) } catch (_: Exception) {}
            }
        }
    }

    /**
     * The URL and the size are both in the key, so different sizes of the same image are cached
     * separately.
     */
    private fun memoryKey(url: String, sizePx: Int): String = "$url|$sizePx"
}
