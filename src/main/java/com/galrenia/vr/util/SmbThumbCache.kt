/*
 * Loads square, rounded-corner thumbnails for images and videos on SMB shares and delivers each
 * result, a bitmap or null, to a callback on the main thread. A request checks a per-file failure
 * backoff first, then the in-memory LRU cache. On a miss it either joins the job already running
 * for the same cache key or schedules a new one. That job tries the PNG disk cache, otherwise
 * reads and decodes from SMB under a 12-second limit, then caches or records the failure and posts
 * every queued callback. The memory cache, in-flight map, backoff map and disk directory are
 * shared by all callers, and disk writes are serialized by one lock.
 */
package com.galrenia.vr.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.LruCache
import com.galrenia.vr.smb.SmbCredentials
import com.galrenia.vr.smb.SmbManager
import com.galrenia.vr.smb.SmbMediaDataSource
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * SMB 缩略图异步加载 + 内存 LruCache + 磁盘持久化。
 *
 * 磁盘缓存命中时不经 SMB。
 */
object SmbThumbCache {

    private const val TAG = "SmbThumbCache"

    /**
     * Only these extensions pass isVideoFile; the temp-file video path also reuses them as the
     * temp file suffix, falling back to "tmp".
     */
    private val VIDEO_EXTENSIONS = setOf(
        "mp4", "mkv", "mov", "avi", "ts", "webm", "m4v", "3gp", "flv", "wmv"
    )

    /**
     * Every callback that is not already running on the main thread is posted through this
     * handler.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Image jobs run here. Each job spawns its own worker thread and only supervises it, so a
     * timed-out worker keeps running after its pool thread moves on.
     */
    private val executor: ExecutorService = Executors.newFixedThreadPool(2) { r ->
        Thread(r, "SmbThumb").apply { isDaemon = true }
    }
    /**
     * Video jobs are queued one at a time on this single thread.
     */
    private val videoExecutor: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "SmbThumbVideo").apply { isDaemon = true }
    }
    /**
     * Maps a cache key to the callbacks waiting for it; a present key means a job for it is queued
     * or running. It is read and changed only inside synchronized(inFlight).
     */
    private val inFlight = ConcurrentHashMap<String, MutableList<(Bitmap?) -> Unit>>()
    /**
     * Maps a failure key to the epoch millisecond until which requests are refused. The key has no
     * kind or size, so one failure blocks image and video requests for that file at every size.
     */
    private val failedUntil = ConcurrentHashMap<String, Long>()

    /**
     * The budget is counted in bitmap bytes: a 256x256 ARGB_8888 thumbnail is 262,144 bytes, so 96
     * of them fill the 24 MB.
     */
    private const val MAX_MEMORY_BYTES = 24 * 1024 * 1024
    private val memory = object : LruCache<String, Bitmap>(MAX_MEMORY_BYTES) {
        override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount
    }

    /** 计算 inSampleSize 时的目标边长 px */
    private const val DECODE_TARGET_PX = 256

    /** 缩略图输出边长上限 px */
    private const val MAX_OUTPUT_PX = 256

    /** 缩略图磁盘缓存最大文件数 */
    private const val MAX_DISK_FILES = 200
    private const val DISK_DIR_NAME = "smb_thumbs"

    /** 缩略图只读取前 24MB 用于解码。 */
    private const val MAX_READ_BYTES = 24 * 1024 * 1024
    /**
     * 小视频整文件读取的上限 8MB。
     * 小体积文件（≤8MB）直接整文件读取再交给 MediaMetadataRetriever 解码首帧；
     * 大视频仍使用 SMB 随机读取。
     */
    private const val SMALL_VIDEO_MAX_BYTES = 8 * 1024 * 1024
    /** 小视频临时文件所在的缓存子目录名。 */
    private const val VIDEO_TMP_DIR_NAME = "smb_video_tmp"
    /**
     * Serializes saveToDisk's exists check, write and pruning, so two jobs never write or prune
     * the directory at the same time.
     */
    private val diskLock = Any()

    /** 失败退避时长：同一键在此时长内不重试。 */
    private const val FAILURE_TTL_MS = 60_000L

    /**
     * Image entry point; it does no extension check and delegates straight to loadBitmap.
     */
    fun load(
        context: Context,
        host: String,
        share: String,
        path: String,
        size: Long,
        lastModified: Long,
        credentials: SmbCredentials?,
        sizePx: Int,
        callback: (Bitmap?) -> Unit
    ) {
        loadBitmap(context, host, share, path, size, lastModified, credentials, sizePx, false, callback)
    }

    fun loadVideo(
        context: Context,
        host: String,
        share: String,
        path: String,
        size: Long,
        lastModified: Long,
        credentials: SmbCredentials?,
        sizePx: Int,
        callback: (Bitmap?) -> Unit
    ) {
        // A non-video extension is answered with null at once, without touching the caches or
        // recording a backoff.
        if (!isVideoFile(path)) {
            callbackOnMain(callback, null)
            return
        }
        loadBitmap(context, host, share, path, size, lastModified, credentials, sizePx, true, callback)
    }

    /** 根据扩展名判断是否为可做缩略图的视频文件 */
    fun isVideoFile(nameOrPath: String): Boolean {
        // A name with no dot yields "", which is not in the set; "Clip.MP4" lowercases to "mp4"
        // and matches.
        val ext = nameOrPath.substringAfterLast('.', "").lowercase()
        return ext in VIDEO_EXTENSIONS
    }

    private fun loadBitmap(
        context: Context,
        host: String,
        share: String,
        path: String,
        size: Long,
        mtime: Long,
        credentials: SmbCredentials?,
        sizePx: Int,
        isVideoRequest: Boolean,
        callback: (Bitmap?) -> Unit
    ) {
        // Clamping before building the key means, for example, 300 and 512 share the 256 entry,
        // and 8 becomes 16.
        val normalizedSizePx = sizePx.coerceIn(16, MAX_OUTPUT_PX)
        val key = cacheKey(
            kind = if (isVideoRequest) KIND_VIDEO else KIND_IMAGE,
            host = host,
            share = share,
            path = path,
            size = size,
            lastModified = mtime,
            sizePx = normalizedSizePx
        )
        val failKey = failureKey(host, share, path, size, mtime)

        // 失败退避：60 秒内同一键不再重试，直接回调 null。
        failedUntil[failKey]?.let { until ->
            if (System.currentTimeMillis() < until) {
                // Still inside the backoff window, so null is delivered without any work; an
                // expired entry is removed on the next line and the request proceeds.
                callbackOnMain(callback, null)
                return
            }
            failedUntil.remove(failKey)
        }

        // 纯内存命中：完全不走 SMB
        memory.get(key)?.let { cached ->
            if (!cached.isRecycled) {
                // A valid memory hit also clears any leftover backoff for the file.
                failedUntil.remove(failKey)
                callbackOnMain(callback, cached)
                return
            }
        }

        // Checking and inserting under one lock makes only the first caller for a key schedule a
        // job; later callers are appended and receive the same result.
        synchronized(inFlight) {
            inFlight[key]?.let { waiters ->
                waiters.add(callback)
                return
            }
            inFlight[key] = mutableListOf(callback)
        }

        // The job holds the application context rather than the one passed in; if that lookup
        // throws, the passed context is used.
        val appContext = try {
            context.applicationContext
        } catch (e: Exception) {
            context
        }

        val task = Runnable {
            var bitmap: Bitmap? = null
            // Decoding runs in its own daemon thread so this pool thread can stop waiting after
            // the timeout. Any throwable becomes null.
            val work = Thread {
                bitmap = try {
                    if (isVideoRequest) {
                        loadVideoInternal(appContext, host, share, path, credentials, size, normalizedSizePx, key)
                    } else {
                        loadInternal(appContext, host, share, path, credentials, normalizedSizePx, key)
                    }
                } catch (t: Throwable) {
                    Log.w(TAG, "加载缩略图失败（静默回退图标）：${t.message}")
                    null
                }
            }
            work.isDaemon = true
            work.start()
            try {
                // Waits at most 12 seconds. An interrupt restores the thread's flag and falls
                // through to the isAlive check.
                work.join(12_000)
            } catch (interrupted: InterruptedException) {
                Thread.currentThread().interrupt()
            }
            // A worker still alive counts as a failure even if it finishes later; its late bitmap
            // is not put into memory, but loadInternal or loadVideoInternal may still have written
            // it to disk for a later request.
            val decoded = if (work.isAlive) {
                Log.w(TAG, "缩略图读取超时（12s），回退图标")
                null
            } else {
                bitmap
            }

            // 成功后写内存缓存；失败则登记退避让同一键短暂内不再重试。
            if (decoded != null) {
                memory.put(key, decoded)
                failedUntil.remove(failKey)
            } else {
                markFailed(failKey)
            }

            // Waiters are removed only after the memory write, so a caller arriving later either
            // hits memory or starts a fresh job and is never left without a callback.
            val waiters = synchronized(inFlight) { inFlight.remove(key) }.orEmpty()
            // All waiters are served in one main-thread message; each call is guarded so one
            // throwing callback does not skip the rest.
            mainHandler.post {
                waiters.forEach { waiter ->
                    try {
                        waiter(decoded)
                    } catch (_: Exception) {
                        // 防止个别异常中断后续回调
                    }
                }
            }
        }

        if (isVideoRequest) {
            videoExecutor.execute(task)
        } else {
            executor.execute(task)
        }
    }

    /**
     * Synchronous memory-only lookup for drawing without a callback; it never touches disk or SMB
     * and returns null when the entry is absent or recycled.
     */
    fun cached(host: String, share: String, path: String, size: Long, lastModified: Long, sizePx: Int): Bitmap? =
        cachedBitmap(host, share, path, size, lastModified, sizePx, false)

    fun cachedVideo(host: String, share: String, path: String, size: Long, lastModified: Long, sizePx: Int): Bitmap? =
        cachedBitmap(host, share, path, size, lastModified, sizePx, true)

    private fun cachedBitmap(
        host: String,
        share: String,
        path: String,
        size: Long,
        mtime: Long,
        sizePx: Int,
        isVideoRequest: Boolean
    ): Bitmap? {
        // The size is clamped exactly as in loadBitmap so both build the same key. Exceptions
        // become null, and recycled bitmaps are filtered out after the lookup.
        return try {
            val normalizedSizePx = sizePx.coerceIn(16, MAX_OUTPUT_PX)
            memory.get(
                cacheKey(
                    kind = if (isVideoRequest) KIND_VIDEO else KIND_IMAGE,
                    host = host,
                    share = share,
                    path = path,
                    size = size,
                    lastModified = mtime,
                    sizePx = normalizedSizePx
                )
            )
        } catch (e: Exception) {
            null
        }?.takeIf { !it.isRecycled }
    }

    /**
     * Runs on the worker thread: the disk cache first, then an SMB read of at most MAX_READ_BYTES,
     * decode, crop and round, then a disk write.
     */
    private fun loadInternal(
        context: Context,
        host: String,
        share: String,
        path: String,
        credentials: SmbCredentials?,
        sizePx: Int,
        key: String
    ): Bitmap? {
        // 磁盘缓存命中：纯本地
        loadFromDisk(context, key)?.let { return it }

        // Read errors return null, which loadBitmap records as a 60-second failure.
        val bytes = try {
            SmbManager.readFileBytes(host, share, path, credentials, MAX_READ_BYTES)
        } catch (t: Throwable) {
            return null
        }
        if (bytes.isEmpty()) return null

        val decoded = decode(bytes, path) ?: return null
        // centerCropAndRound recycles the decoded bitmap, so only its result may be used from here
        // on.
        val finalBitmap = centerCropAndRound(decoded, sizePx)

        // 写入磁盘缓存
        if (finalBitmap != null) {
            saveToDisk(context, key, finalBitmap)
        }
        return finalBitmap
    }

    /**
     * Tries the disk cache, then the whole-file temp path for small videos, then random-access
     * reads; a frame from either path is saved to disk.
     */
    private fun loadVideoInternal(
        context: Context,
        host: String,
        share: String,
        path: String,
        credentials: SmbCredentials?,
        size: Long,
        sizePx: Int,
        key: String
    ): Bitmap? {
        // 磁盘缓存命中：纯本地
        loadFromDisk(context, key)?.let { return it }

        // 小体积视频（≤8MB）：一次性读到本地临时文件再交给 MediaMetadataRetriever；失败则继续走随机读。
        if (size in 1L..SMALL_VIDEO_MAX_BYTES) {
            // Only a reported size from 1 byte to 8 MB takes this path; a 5,000,000-byte file
            // does, while a size of 0 or 9,000,000 goes straight to random access.
            decodeVideoFrameFromTempFile(context, host, share, path, credentials, key, sizePx)?.let {
                saveToDisk(context, key, it)
                return it
            }
        }

        return decodeVideoFrameFromRandomAccess(host, share, path, credentials, size, sizePx)?.also {
            saveToDisk(context, key, it)
        }
    }

    /**
     * 小视频路径：整文件一次性读到 App cache 临时文件，再用 MediaMetadataRetriever 解码首帧。
     * 失败返回 null，由上层改走随机读。
     */
    private fun decodeVideoFrameFromTempFile(
        context: Context,
        host: String,
        share: String,
        path: String,
        credentials: SmbCredentials?,
        key: String,
        sizePx: Int
    ): Bitmap? {
        // Holds the temp file so the outer finally can delete it whether frame extraction
        // succeeds, returns null or throws.
        var tmp: File? = null
        return try {
            val bytes = SmbManager.readFileBytes(
                host, share, path, credentials, SMALL_VIDEO_MAX_BYTES
            )
            if (bytes.isEmpty()) return null
            val dir = videoTempDir(context) ?: return null
            val ext = path.substringAfterLast('.', "").lowercase().takeIf { it in VIDEO_EXTENSIONS } ?: "tmp"
            // Naming the file by the hash of the cache key gives each request its own temp file.
            val file = File(dir, "${hashKey(key)}.$ext")
            file.outputStream().use { it.write(bytes) }
            tmp = file

            val retriever = MediaMetadataRetriever()
            try {
                retriever.setDataSource(file.absolutePath)
                // This early return still runs both finally blocks, so the retriever is released
                // and the temp file is deleted.
                val frame = firstFrame(retriever) ?: return null
                centerCropAndRound(frame, sizePx)
            } finally {
                try { retriever.release() } catch (_: Throwable) {}
            }
        } catch (t: Throwable) {
            Log.w(TAG, "小视频一次性读取取帧失败，尝试随机读：${t.message}")
            null
        } finally {
            try {
                tmp?.delete()
            } catch (_: Throwable) {}
        }
    }

    /**
     * Streams the video through SmbMediaDataSource using the known size; both the retriever and
     * the data source are released in finally whatever the outcome.
     */
    private fun decodeVideoFrameFromRandomAccess(
        host: String,
        share: String,
        path: String,
        credentials: SmbCredentials?,
        size: Long,
        sizePx: Int
    ): Bitmap? {
        val dataSource = try {
            SmbMediaDataSource(host, share, path, credentials, size)
        } catch (t: Throwable) {
            Log.w(TAG, "视频首帧解码失败（回退播放图标）：${t.message}")
            return null
        }
        var retriever: android.media.MediaMetadataRetriever? = null
        return try {
            retriever = android.media.MediaMetadataRetriever()
            retriever.setDataSource(dataSource)
            val frame = firstFrame(retriever) ?: return null
            centerCropAndRound(frame, sizePx)
        } catch (t: Throwable) {
            Log.w(TAG, "视频首帧解码失败（回退播放图标）：${t.message}")
            null
        } finally {
            try {
                retriever?.release()
            } catch (_: Throwable) {}
            try {
                dataSource.close()
            } catch (_: Throwable) {}
        }
    }

    /** 优先取关键帧（OPTION_CLOSEST_SYNC），取不到再退回 OPTION_CLOSEST。 */
    private fun firstFrame(retriever: android.media.MediaMetadataRetriever): Bitmap? {
        // Both attempts ask for the frame at time 0.
        return retriever.getFrameAtTime(0, android.media.MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
            ?: retriever.getFrameAtTime(0, android.media.MediaMetadataRetriever.OPTION_CLOSEST)
    }

    /** 视频一次性读取临时文件目录（App cache 下专用子目录）。 */
    private fun videoTempDir(context: Context): File? {
        // Returns the directory only if it exists or was created as a directory; otherwise null,
        // which makes the temp path give up.
        return try {
            val dir = File(context.applicationContext.cacheDir, VIDEO_TMP_DIR_NAME)
            if (!dir.exists()) dir.mkdirs()
            dir.takeIf { it.isDirectory }
        } catch (t: Throwable) {
            null
        }
    }

    /** 按扩展名走对应解码器：tif/tiff 走 FastTiffDecoder；其他走系统 BitmapFactory 链式采样。 */
    private fun decode(bytes: ByteArray, path: String): Bitmap? {
        val ext = path.substringAfterLast('.', "").lowercase()
        if (ext == "tif" || ext == "tiff") {
            // TIFF 直接按缩略图尺寸解码
            return try {
                // TIFF is decoded at a fixed 256x256 target whatever sizePx is; any failure
                // returns null.
                FastTiffDecoder.decodeBytes(bytes, 256, 256)
            } catch (t: Throwable) {
                null
            }
        }
        return try {
            var sample = 1
            val bounds = BitmapFactory.Options().apply {
                inJustDecodeBounds = true
            }
            // This pass reads only the dimensions. A non-positive width or height means the bytes
            // are not a decodable image.
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
            val maxSide = maxOf(bounds.outWidth, bounds.outHeight)
            // Doubles the sample size while the longer side would stay at least 256. For
            // 4000x3000: 2000, 1000 and 500 pass, while 250 does not, so the sample is 8 and
            // decoding gives about 500x375.
            while (maxSide / (sample * 2) >= DECODE_TARGET_PX) sample *= 2

            // OOM 时子采样加倍重试，最多 3 次
            var attempt = 0
            // On OutOfMemoryError the sample doubles and decoding retries, up to three attempts.
            // Starting at 8, three failures go to 16, 32 and 64 before returning null. A sample
            // above 256 stops at once.
            while (attempt < 3) {
                val decodeOptions = BitmapFactory.Options().apply {
                    inSampleSize = sample
                    // 缩略图使用 RGB_565 即可，节省内存
                    inPreferredConfig = Bitmap.Config.RGB_565
                }
                try {
                    val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, decodeOptions)
                    if (bmp != null) return bmp
                } catch (oom: OutOfMemoryError) {
                    sample *= 2
                } catch (t: Throwable) {
                    return null
                }
                if (sample > DECODE_TARGET_PX) return null
                attempt++
            }
            null
        } catch (t: Throwable) {
            null
        }
    }

    /**
     * 中心裁切为正方形，缩放到 sizePx（限制在 16..MAX_OUTPUT_PX），并绘制为圆角矩形。
     */
    private fun centerCropAndRound(source: Bitmap, sizePx: Int): Bitmap? {
        // Recycled or empty sources give null before any allocation.
        if (source.isRecycled || source.width <= 0 || source.height <= 0) return null
        val output = sizePx.coerceIn(16, MAX_OUTPUT_PX)
        return try {
            // Crops the largest centered square; a 500x375 source keeps 375x375 starting at x 62,
            // y 0. An already square source is used as is.
            val minSide = minOf(source.width, source.height).coerceAtLeast(1)
            val left = (source.width - minSide) / 2
            val top = (source.height - minSide) / 2
            val cropped = if (left == 0 && top == 0 && minSide == source.width && minSide == source.height) {
                source
            } else {
                Bitmap.createBitmap(source, left, top, minSide, minSide)
            }
            // 带过滤缩放
            val scaled = Bitmap.createScaledBitmap(cropped, output, output, true)
            // ARGB_8888 keeps the clipped corners transparent. The corner radius is 18% of the
            // side, for example 46.08 px at 256.
            val rounded = Bitmap.createBitmap(output, output, Bitmap.Config.ARGB_8888)
            val canvas = android.graphics.Canvas(rounded)
            val paint = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG or android.graphics.Paint.FILTER_BITMAP_FLAG)
            val rect = android.graphics.RectF(0f, 0f, output.toFloat(), output.toFloat())
            val corner = output.toFloat() * 0.18f
            canvas.save()
            // 按圆角矩形裁剪
            val path = android.graphics.Path().apply {
                addRoundRect(rect, corner, corner, android.graphics.Path.Direction.CW)
            }
            canvas.clipPath(path)
            canvas.drawBitmap(scaled, null, rect, paint)
            canvas.restore()

            // 回收 source 及中间位图
            val toRecycle = linkedSetOf<Bitmap>()
            toRecycle.add(source)
            if (cropped !== source) toRecycle.add(cropped)
            if (scaled !== cropped && scaled !== source) toRecycle.add(scaled)
            toRecycle.forEach {
                try {
                    if (!it.isRecycled && it !== rounded) it.recycle()
                } catch (_: Exception) {}
            }
            rounded
        } catch (t: Throwable) {
            null
        }
    }

    // ===== 磁盘缓存 =====

    private fun diskDir(context: Context): File {
        // Creates the directory under the cache dir on demand; a failure to create it surfaces
        // later as a write error that saveToDisk logs.
        val dir = File(context.applicationContext.cacheDir, DISK_DIR_NAME)
        if (!dir.exists()) {
            try { dir.mkdirs() } catch (_: Exception) {}
        }
        return dir
    }

    private fun diskFile(context: Context, key: String): File {
        // The file name is the 40-character SHA-1 hex of the cache key plus ".png", so keys with
        // '|' or '/' give valid names.
        return File(diskDir(context), hashKey(key) + ".png")
    }

    /**
     * Files that fail to decode are deleted. A successful read bumps the modification time so
     * pruning treats the file as recently used.
     */
    private fun loadFromDisk(context: Context, key: String): Bitmap? {
        return try {
            val file = diskFile(context, key)
            if (!file.exists()) return null
            val bitmap = android.graphics.BitmapFactory.decodeFile(file.absolutePath)
            if (bitmap == null) {
                try { file.delete() } catch (_: Exception) {}
                null
            } else {
                // 刷新最后访问时间，供 LRU 清理依据
                try { file.setLastModified(System.currentTimeMillis()) } catch (_: Exception) {}
                bitmap
            }
        } catch (t: Throwable) {
            null
        }
    }

    private fun saveToDisk(context: Context, key: String, bitmap: Bitmap) {
        synchronized(diskLock) {
            try {
                val file = diskFile(context, key)
                // An existing file is never rewritten; the first job to save a key wins.
                if (file.exists()) return
                file.outputStream().use { os ->
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, os)
                }
                pruneDisk(context)
            } catch (t: Throwable) {
                Log.w(TAG, "写入缩略图磁盘缓存失败（忽略）：${t.message}")
            }
        }
    }

    /**
     * Keeps the 200 most recently modified files; with 203 files present the 3 oldest are deleted.
     * Directories are not counted.
     */
    private fun pruneDisk(context: Context) {
        try {
            val dir = diskDir(context)
            val files = dir.listFiles() ?: return
            val items = files.filter { it.isFile }
            if (items.size <= MAX_DISK_FILES) return
            val toDelete = items.sortedBy { it.lastModified() }
                .take(items.size - MAX_DISK_FILES)
            for (f in toDelete) {
                try { f.delete() } catch (_: Exception) {}
            }
        } catch (t: Throwable) {
            Log.w(TAG, "清理缩略图磁盘缓存失败（忽略）：${t.message}")
        }
    }

    private fun cacheKey(
        kind: String,
        host: String,
        share: String,
        path: String,
        size: Long,
        lastModified: Long,
        sizePx: Int
    ): String {
        // Kind and size are part of the key, so the same file is cached separately as image or
        // video and per size. File size and mtime are included too, so a changed file gets a new
        // key.
        return "$kind|$host|$share|$path|$size|$lastModified|$sizePx"
    }

    private fun failureKey(host: String, share: String, path: String, size: Long, lastModified: Long): String {
        // Leaves out kind and sizePx, so all thumbnail sizes of one file share a single backoff.
        return "$host|$share|$path|$size|$lastModified"
    }

    private const val KIND_IMAGE = "image"
    private const val KIND_VIDEO = "video"

    /**
     * Expired entries are swept only once the map holds more than 512 entries; entries still in
     * their window survive, so the map can stay above 512.
     */
    private fun markFailed(failKey: String) {
        val now = System.currentTimeMillis()
        // 清理已到期的条目，防止 Map 无限增长
        if (failedUntil.size > 512) {
            val iter = failedUntil.entries.iterator()
            while (iter.hasNext()) {
                if (iter.next().value <= now) iter.remove()
            }
        }
        failedUntil[failKey] = now + FAILURE_TTL_MS
    }

    /** 把任意键哈希成安全的文件名（去掉特殊字符） */
    private fun hashKey(key: String): String {
        // SHA-1 gives two lowercase hex digits per byte; if the digest is unavailable, the hex of
        // String.hashCode is used instead.
        return try {
            val md = java.security.MessageDigest.getInstance("SHA-1")
            val result = md.digest(key.toByteArray(Charsets.UTF_8))
            result.joinToString("") { "%02x".format(it) }
        } catch (t: Throwable) {
            Integer.toHexString(key.hashCode())
        }
    }

    /**
     * Runs the callback immediately when already on the main thread, so backoff and memory hits
     * can answer before load returns; from other threads it is posted. Exceptions from the
     * callback are swallowed.
     */
    private fun callbackOnMain(callback: (Bitmap?) -> Unit, bitmap: Bitmap?) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            try { callback(bitmap) } catch (_: Exception) {}
        } else {
            mainHandler.post { try { callback(bitmap) } catch (_: Exception) {} }
        }
    }
}
