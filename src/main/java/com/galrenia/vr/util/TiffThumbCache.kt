/*
 * Builds and caches downscaled thumbnails of TIFF images given as URI strings, keeping them in an
 * in-memory LRU and as JPEG files under the app cache directory. request collapses concurrent
 * requests for the same key into one job and runs it on a single background thread. That job
 * checks memory, then disk, and otherwise decodes the bytes: FastTiffDecoder is tried first, then
 * TiffReader rasters converted by rastersToThumb. Waiting callbacks are then run on the main
 * thread. cacheKey produces the one key that the memory cache, the disk file name and inFlight all
 * share.
 */
package com.galrenia.vr.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.LruCache
import mil.nga.tiff.Rasters
import mil.nga.tiff.TiffReader
import java.io.ByteArrayInputStream
import java.io.File
import java.io.InputStream
import java.nio.ByteOrder
import java.util.concurrent.Executors

object TiffThumbCache {

    private const val TAG = "TiffThumbCache"
    /**
     * Bound for both thumbnail sides; rastersToThumb picks an integer step so that neither output
     * dimension exceeds it.
     */
    private const val THUMB_SIZE = 1600
    private const val MAX_DISK_FILES = 200
    private const val PREFETCH_LIMIT = 8
    /**
     * Budget in bytes, not entries, because sizeOf returns each bitmap's byteCount.
     */
    private const val MAX_MEMORY_BYTES = 96 * 1024 * 1024

    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * One worker thread, so decodes, memory puts and disk writes run one at a time in submission
     * order.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * Callbacks waiting per key, guarded by locking on the map itself; a key is present only while
     * its job is queued or running.
     */
    private val inFlight = HashMap<String, MutableList<(Bitmap?) -> Unit>>()

    private val memory = object : LruCache<String, Bitmap>(MAX_MEMORY_BYTES) {
        override fun sizeOf(key: String, value: Bitmap): Int {
            return if (value.isRecycled) 0 else value.byteCount
        }
    }

    fun isTiffFile(name: String): Boolean {
        val lower = name.lowercase()
        return lower.endsWith(".tif") || lower.endsWith(".tiff")
    }

    /**
     * Runs on the caller's thread and may decode a disk file there; a disk hit is promoted into
     * memory, and a missing or undecodable file gives null.
     */
    fun cached(context: Context, rawUri: String): Bitmap? {
        val key = cacheKey(rawUri)
        memory.get(key)?.let { return it }
        val file = thumbFile(context, key)
        if (!file.isFile) return null
        return try {
            BitmapFactory.decodeFile(file.absolutePath)?.also { memory.put(key, it) }
        } catch (_: Throwable) {
            null
        }
    }

    fun request(context: Context, rawUri: String, callback: (Bitmap?) -> Unit) {
        val key = cacheKey(rawUri)
        // A repeat request for a key that is still pending only adds its callback, so each key is
        // decoded once at a time.
        synchronized(inFlight) {
            val pending = inFlight[key]
            if (pending != null) {
                pending += callback
                return
            }
            inFlight[key] = mutableListOf(callback)
        }
        val appCtx = context.applicationContext
        executor.execute {
            // The worker checks the caches again, so a thumbnail stored by an earlier job is
            // reused instead of decoded twice.
            val bitmap = cached(appCtx, rawUri) ?: decodeThumb(appCtx, rawUri)?.also { thumb ->
                memory.put(key, thumb)
                saveThumb(appCtx, key, thumb)
            }
            // The entry is removed under the lock before posting; a request arriving after this
            // starts a fresh job. Callbacks receive null when decoding failed.
            val callbacks = synchronized(inFlight) { inFlight.remove(key) }
            mainHandler.post { callbacks?.forEach { it(bitmap) } }
        }
    }

    fun prefetch(context: Context, rawUris: List<String>) {
        // Query and fragment are stripped only for the extension test, and at most 8 distinct URIs
        // are requested, each with a no-op callback.
        rawUris.asSequence()
            .filter { isTiffFile(it.substringBefore('?').substringBefore('#')) }
            .distinct()
            .take(PREFETCH_LIMIT)
            .forEach { uri -> request(context, uri, {}) }
    }

    private fun decodeThumb(context: Context, rawUri: String): Bitmap? {
        return try {
            val bytes = readBytes(context, rawUri) ?: return null
            FastTiffDecoder.decodeBytes(bytes, THUMB_SIZE, THUMB_SIZE)?.let { return it }
            // The fast decoder's non-null result is returned as is; otherwise the library path
            // runs, unless there are no bytes.
            if (bytes.isEmpty()) return null
            val image = ByteArrayInputStream(bytes).use { TiffReader.readTiff(it) }
            val directory = image.fileDirectory ?: return null
            val width = directory.imageWidth.toInt()
            val height = directory.imageHeight.toInt()
            if (width <= 0 || height <= 0) return null
            val rasters = directory.readRasters() ?: return null
            rastersToThumb(rasters, width, height)
        } catch (t: Throwable) {
            // Any failure is logged at debug level and becomes null.
            Log.d(TAG, "TIFF 缩略图生成失败：${t.message}")
            null
        }
    }

    private fun readBytes(context: Context, rawUri: String): ByteArray? {
        return try {
            when {
                // Content streams are read whole with no size cap, unlike the file branches, which
                // refuse files over 64 MiB.
                rawUri.startsWith("content:") -> context.contentResolver.openInputStream(
                    Uri.parse(rawUri)
                )?.use(InputStream::readBytes)
                rawUri.startsWith("file:") -> Uri.parse(rawUri).path
                    ?.let(::File)
                    ?.takeIf { it.isFile && it.length() <= 64L * 1024L * 1024L }
                    ?.readBytes()
                // Remote schemes are never read, so they never get a thumbnail.
                rawUri.startsWith("smb:") || rawUri.startsWith("http://") ||
                    rawUri.startsWith("https://") -> null
                else -> File(rawUri)
                    .takeIf { it.isFile && it.length() <= 64L * 1024L * 1024L }
                    ?.readBytes()
            }
        } catch (_: Throwable) {
            null
        }
    }

    private fun rastersToThumb(rasters: Rasters, width: Int, height: Int): Bitmap? {
        // Ceiling of the larger side over 1600, at least 1; for 4000x3000 the step is 3 and the
        // output is 1334x1000.
        val sample = maxOf(
            1,
            (width + THUMB_SIZE - 1) / THUMB_SIZE,
            (height + THUMB_SIZE - 1) / THUMB_SIZE,
        )
        val outWidth = (width + sample - 1) / sample
        val outHeight = (height + sample - 1) / sample
        if (outWidth <= 0 || outHeight <= 0) return null
        val samplesPerPixel = rasters.samplesPerPixel
        val bitsPerSample = rasters.bitsPerSample
        val pixels = IntArray(outWidth * outHeight)
        // 8-bit interleaved samples can be read directly from the packed pixel rows.
        val fastInterleaved8Bit = bitsPerSample.isEmpty() || bitsPerSample.all { it == 8 }
        if (fastInterleaved8Bit && samplesPerPixel in 1..4) {
            for (outY in 0 until outHeight) {
                // Only every sample-th source row is read.
                val row = rasters.getPixelRow(outY * sample, ByteOrder.BIG_ENDIAN)
                for (outX in 0 until outWidth) {
                    val src = outX * sample * samplesPerPixel
                    // A short row stops the loop, leaving the rest of that output row as 0,
                    // transparent black.
                    if (src >= row.size) break
                    val r: Int
                    val g: Int
                    val b: Int
                    if (samplesPerPixel >= 3) {
                        r = row[src].toInt() and 0xff
                        g = row[src + 1].toInt() and 0xff
                        b = row[src + 2].toInt() and 0xff
                    } else {
                        val gray = row[src].toInt() and 0xff
                        r = gray
                        g = gray
                        b = gray
                    }
                    // Two samples are read as gray plus alpha.
                    val a = when {
                        samplesPerPixel >= 4 -> row[src + 3].toInt() and 0xff
                        samplesPerPixel == 2 -> row[src + 1].toInt() and 0xff
                        else -> 255
                    }
                    pixels[outY * outWidth + outX] = (a shl 24) or (r shl 16) or (g shl 8) or b
                }
            }
            return Bitmap.createBitmap(pixels, outWidth, outHeight, Bitmap.Config.ARGB_8888)
        }

        // This general path handles any bit depth per sample; a null or empty pixel leaves 0 in
        // place.
        for (outY in 0 until outHeight) {
            for (outX in 0 until outWidth) {
                val values = rasters.getPixel(outX * sample, outY * sample) ?: continue
                if (values.isEmpty()) continue
                val r: Int
                val g: Int
                val b: Int
                if (samplesPerPixel >= 3) {
                    r = to8Bit(values[0], bitsPerSample.getOrNull(0) ?: 8)
                    g = to8Bit(values[1], bitsPerSample.getOrNull(1) ?: 8)
                    b = to8Bit(values[2], bitsPerSample.getOrNull(2) ?: 8)
                } else {
                    val gray = to8Bit(values[0], bitsPerSample.getOrNull(0) ?: 8)
                    r = gray
                    g = gray
                    b = gray
                }
                // Here alpha comes only from a fourth sample.
                val a = if (samplesPerPixel >= 4) to8Bit(values[3], bitsPerSample.getOrNull(3) ?: 8) else 255
                pixels[outY * outWidth + outX] = (a shl 24) or (r shl 16) or (g shl 8) or b
            }
        }
        return Bitmap.createBitmap(pixels, outWidth, outHeight, Bitmap.Config.ARGB_8888)
    }

    /**
     * Scales one sample to 0..255; for 16 bits, 32768 / 65535 * 255 + 0.5 gives 128.
     */
    private fun to8Bit(value: Number, bits: Int): Int {
        val numberValue = value.toDouble()
        if (numberValue.isNaN()) return 0
        val max = when {
            // Depths of 32 bits or more are treated as values already in 0..1, so 0.5 maps to 128.
            bits >= 32 -> 1.0
            bits > 0 -> ((1L shl bits) - 1).toDouble()
            else -> 255.0
        }
        val normalized = if (max <= 1.0) numberValue else numberValue / max
        // Adding 0.5 rounds to nearest, and values that are negative or over range are clamped.
        return (normalized * 255.0 + 0.5).toInt().coerceIn(0, 255)
    }

    // Local files include their modification time and size so edited files get a fresh key.
    private fun cacheKey(rawUri: String): String {
        // Content and remote URIs fall back to the raw string, so their key ignores changes to the
        // underlying data.
        val keySource = try {
            when {
                rawUri.startsWith("content:") -> null
                rawUri.startsWith("smb:") || rawUri.startsWith("http://") ||
                    rawUri.startsWith("https://") -> null
                rawUri.startsWith("file:") -> Uri.parse(rawUri).path
                else -> rawUri
            }?.let { path ->
                val file = File(path)
                "$rawUri|${file.lastModified()}|${file.length()}"
            } ?: rawUri
        } catch (_: Throwable) {
            rawUri
        }
        // The key holds the decoder version, the hex hash and the length of the source, so raising
        // CACHE_VERSION orphans all older entries.
        return "v${FastTiffDecoder.CACHE_VERSION}_${Integer.toHexString(keySource.hashCode())}_${keySource.length}"
    }

    private fun thumbFile(context: Context, key: String): File {
        return File(File(context.cacheDir, "tiff_thumbs"), "$key.jpg")
    }

    private fun saveThumb(context: Context, key: String, bitmap: Bitmap) {
        try {
            val file = thumbFile(context, key)
            file.parentFile?.mkdirs()
            // JPEG at quality 85 stores no alpha channel, so transparency is lost in the disk
            // copy.
            file.outputStream().use { stream ->
                bitmap.compress(Bitmap.CompressFormat.JPEG, 85, stream)
            }
            val dir = file.parentFile ?: return
            // Pruning runs only after a save; with 203 files, the 3 with the oldest modification
            // times are deleted.
            val files = dir.listFiles()?.sortedBy { it.lastModified() } ?: return
            if (files.size > MAX_DISK_FILES) {
                files.take(files.size - MAX_DISK_FILES).forEach { it.delete() }
            }
        } catch (t: Throwable) {
            // A failed save leaves the memory copy in use.
            Log.d(TAG, "保存 TIFF 缩略图失败：${t.message}")
        }
    }
}
