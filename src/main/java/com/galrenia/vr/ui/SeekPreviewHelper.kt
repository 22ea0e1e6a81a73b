/*
 * Pulls preview frames for a seek bar on one background thread, with a separate
 * MediaMetadataRetriever kept apart from playback. request stores only the newest position in a
 * single pending slot and starts drain on the worker if none is running. drain extracts a frame
 * and checks a token that every request, reset and release bumps, so stale frames are recycled
 * instead of shown. Results reach callers on the main thread, and release queues the retriever's
 * teardown behind any running extraction.
 */
package com.galrenia.vr.ui

import android.content.ContentResolver
import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.util.concurrent.Executors

/**
 * 进度条 hover 预览帧提取器（后台线程 + [MediaMetadataRetriever]）。
 *
 * 设计约束：
 * - 完全使用独立的 [MediaMetadataRetriever] 实例，不碰主线程 Player。
 * - [MediaMetadataRetriever] 自 API 27 起才有 `getScaledFrameAtTime`，
 *   低版本直接取全尺寸帧。
 * - retriever 实例会跟着上次 video uri 复用；切片源时才重建，减少 setDataSource 开销。
 * - 请求去抖：连续拖动只保留最后一条目标，worker 只在完成当前任务后再取最新值。
 * - [release] 调用后立即返回，真正释放 retriever 在后台 worker 上完成。
 */
class SeekPreviewHelper(
    private val context: Context,
) {

    /**
     * Every callback is posted here, so callers always get results on the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    private val lock = Any()

    /**
     * A snapshot taken under the lock, so the slow extraction can run without holding it.
     */
    private data class PendingJob(
        val videoUri: String,
        val positionMs: Long,
        val token: Long,
        val callback: (Bitmap?) -> Unit,
    )

    /**
     * This single pending slot is overwritten by each request, so at most one target waits at a
     * time.
     */
    private var pendingVideoUri: String? = null
    private var pendingPositionMs: Long = -1L
    private var pendingCallback: ((Bitmap?) -> Unit)? = null
    /**
     * Each request, reset or release bumps this. A job whose token no longer matches is stale.
     */
    private var latestToken: Long = 0L
    /**
     * True while a drain task is queued or running. Only the caller that flips it from false
     * starts a new one.
     */
    private var inFlight: Boolean = false
    // retriever 及其缓存的数据源 uri 只在 worker 线程读写；`@Volatile` 只保证最后一次
    // release 写可见，不建议真正并发访问。
    @Volatile private var released: Boolean = false
    private var retriever: MediaMetadataRetriever? = null
    private var retrieverUri: String? = null

    /**
     * A single thread keeps all retriever use serial. As a daemon thread it does not keep the
     * process alive.
     */
    private val worker = Executors.newSingleThreadExecutor { r ->
        Thread(r, "seek-preview").apply { isDaemon = true }
    }

    /**
     * 每次拖动刷新最后一笔请求；worker 只处理最后一笔。
     * 调用方通过返回 Bitmap 更新 preview View；失败回 null 以便隐藏预览。
     */
    fun request(videoUri: String, positionMs: Long, onResult: (Bitmap?) -> Unit) {
        // Invalid input still gets a null answer through the main handler, so the caller can hide
        // the preview the same way it does on failure.
        if (!isSupportedUri(videoUri) || positionMs < 0L) {
            postResult(null, onResult)
            return
        }

        var shouldStart = false
        synchronized(lock) {
            if (released) return@synchronized
            latestToken++
            pendingVideoUri = videoUri
            pendingPositionMs = positionMs
            pendingCallback = onResult
            if (!inFlight) {
                inFlight = true
                shouldStart = true
            }
        }

        // Also covers the case where the lock block returned early because of release: the caller
        // still gets null.
        if (released) {
            postResult(null, onResult)
            return
        }
        if (shouldStart) {
            worker.execute { drain() }
        }
    }

    /** 清空待处理预览，旧结果回来后会被丢弃。 */
    fun reset() {
        synchronized(lock) {
            latestToken++
            pendingVideoUri = null
            pendingPositionMs = -1L
            pendingCallback = null
        }
    }

    fun release() {
        synchronized(lock) {
            if (released) return
            released = true
            latestToken++
            pendingVideoUri = null
            pendingPositionMs = -1L
            pendingCallback = null
        }
        // Queued behind any running drain on the same single thread, so the retriever is never
        // released mid-extraction. shutdown lets queued tasks finish but refuses new ones.
        worker.execute {
            try {
                retriever?.release()
            } catch (e: Exception) {
                Log.w(TAG, "释放预览 retriever 失败：${e.message}")
            }
            retriever = null
            retrieverUri = null
        }
        worker.shutdown()
    }

    private fun drain() {
        while (true) {
            val job = synchronized(lock) {
                if (released) {
                    inFlight = false
                    return
                }
                val videoUri = pendingVideoUri ?: run {
                    inFlight = false
                    return
                }
                PendingJob(
                    videoUri = videoUri,
                    positionMs = pendingPositionMs,
                    token = latestToken,
                    callback = pendingCallback ?: {},
                ).also {
                    pendingVideoUri = null
                    pendingPositionMs = -1L
                    pendingCallback = null
                }
            }

            val bitmap = extractFrame(job.videoUri, job.positionMs)

            // Example: request A (token 1) is extracting when request B (token 2) arrives. A's
            // bitmap is recycled, and the loop picks up B. After a reset with nothing pending, the
            // loop exits at the top instead.
            val superseded = synchronized(lock) {
                released || pendingVideoUri != null || job.token != latestToken
            }
            if (superseded) {
                bitmap?.recycle()
                continue
            }

            // This second check closes the window since the last one. Clearing inFlight in the
            // same lock as the empty-slot check means any later request starts a new drain.
            val shouldContinue = synchronized(lock) {
                inFlight = false
                if (released) {
                    return@synchronized true
                }
                if (pendingVideoUri != null) {
                    inFlight = true
                    return@synchronized true
                }
                false
            }
            if (shouldContinue) {
                bitmap?.recycle()
                continue
            }

            postResultForJob(bitmap, job)
            return
        }
    }

    private fun postResultForJob(bitmap: Bitmap?, job: PendingJob) {
        mainHandler.post {
            // A reset or release after posting still drops the frame here, and the unused bitmap
            // is recycled.
            val deliver = synchronized(lock) {
                if (released || job.token != latestToken) return@synchronized false
                true
            }
            if (deliver) {
                job.callback(bitmap)
            } else {
                bitmap?.recycle()
            }
        }
    }

    private fun extractFrame(videoUri: String, positionMs: Long): Bitmap? {
        return try {
            // 同 uri 复用 retriever；切片源时重建，避免重新 setDataSource 带来的抖动
            if (retriever == null || retrieverUri != videoUri) {
                // If setDataSource throws, the new retriever is released and both fields stay
                // null, so the next call builds a retriever again.
                retriever?.release()
                retriever = null
                retrieverUri = null

                val r = MediaMetadataRetriever()
                val uri = android.net.Uri.parse(videoUri)
                try {
                    when (uri.scheme?.lowercase()) {
                        ContentResolver.SCHEME_CONTENT -> r.setDataSource(context, uri)
                        else -> r.setDataSource(uri.toString())
                    }
                } catch (e: Exception) {
                    r.release()
                    throw e
                }
                retriever = r
                retrieverUri = videoUri
            }

            // Milliseconds to microseconds, for example 1500 ms becomes 1,500,000 µs. CLOSEST_SYNC
            // takes the nearest sync frame, not an exact one.
            val timeUs = positionMs * 1000L
            // O_MR1 is API 27. There, the frame is scaled down to fit the preview box with its
            // aspect ratio kept.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                retriever?.getScaledFrameAtTime(
                    timeUs,
                    MediaMetadataRetriever.OPTION_CLOSEST_SYNC,
                    PREVIEW_MAX_WIDTH,
                    PREVIEW_MAX_HEIGHT,
                )
            } else {
                retriever?.getFrameAtTime(
                    timeUs,
                    MediaMetadataRetriever.OPTION_CLOSEST_SYNC,
                )
            }
        } catch (e: Exception) {
            Log.w(TAG, "提取预览帧失败：${e.message}")
            null
        }
    }

    private fun isSupportedUri(videoUri: String): Boolean {
        if (videoUri.isBlank()) return false
        val scheme = android.net.Uri.parse(videoUri).scheme?.lowercase()
        // Only file and content schemes are accepted. Blank strings are rejected before parsing.
        return scheme == "file" || scheme == "content"
    }

    private fun postResult(bitmap: Bitmap?, callback: (Bitmap?) -> Unit) {
        mainHandler.post {
            if (!released) {
                callback(bitmap)
            } else {
                bitmap?.recycle()
            }
        }
    }

    private companion object {
        const val TAG = "SeekPreviewHelper"
        /**
         * A 240 by 135 bound, which is 16:9.
         */
        const val PREVIEW_MAX_WIDTH = 240
        const val PREVIEW_MAX_HEIGHT = 135
    }
}
