package com.galrenia.vr.smb

import android.net.Uri
import android.os.SystemClock
import android.util.Log
import androidx.media3.common.C
import androidx.media3.common.PlaybackException
import androidx.media3.datasource.BaseDataSource
import androidx.media3.datasource.DataSourceException
import androidx.media3.datasource.DataSpec
import java.io.IOException
import java.io.InterruptedIOException
import java.util.concurrent.TimeUnit
import jcifs.smb.SmbRandomAccessFile

/**
 * Shared with SmbHandleCache so both classes log under one tag.
 */
internal const val SMB_LOG_TAG = "SmbDataSource"

/** 吞吐日志的字节间隔 (4 MB) */
private const val REPORT_BYTES = 4L * 1024 * 1024
/** 日志打印最小时间间隔（毫秒） */
private const val REPORT_INTERVAL_MS = 3_000L
/** 读取失败时的最大重试次数 */
private const val MAX_READ_RETRIES = 1
/** 句柄复用超时（毫秒） */
internal const val HANDLE_REUSE_TIMEOUT_MS = 30_000L
/** 预读单块大小（字节） */
private const val PREFETCH_BLOCK_BYTES = 4 * 1024 * 1024
/** 每次连续读取放进块的 I/O 子块大小（字节） */
private const val PREFETCH_IO_SUB_BLOCK_BYTES = 512 * 1024
/** 预读队列深度（块数）；总预读容量 ≈ depth * BLOCK 字节 */
internal const val PREFETCH_QUEUE_BLOCKS = 3
/** 首块预读字节数 */
private const val FIRST_PREFETCH_BYTES = 512 * 1024
/** 预读线程停机前等待它自然退出的最长时间（毫秒） */
private const val PREFETCH_JOIN_TIMEOUT_MS = 300L

/**
 * Zero-length payload for error chunks, so a failed block allocates no buffer.
 */
internal val EMPTY_BYTES = ByteArray(0)

/**
 * 播放 smb:// 地址的 media3 DataSource：经 [SmbManager.openRandomAccess] 打开随机访问句柄
 * （先向 [SmbHandleCache] 取可复用的同文件句柄），由后台线程按块预读进队列，
 * 关闭时句柄交回缓存，供下次 seek / 重新打开复用。
 *
 * 地址格式同 [SmbManager.buildSmbUri]：smb://host/share/path。
 */
class SmbDataSource(
    private val credentials: SmbCredentials?,
) : BaseDataSource(true) {

    private var uri: Uri? = null
    private var key: String? = null
    // Set in open and cleared first in close, so a read after close fails with IOException instead
    // of using a stopped session.
    private var session: SmbPrefetchSession? = null
    // Bytes still owed for this open; read returns end of input once it reaches zero, even if the
    // current chunk holds more.
    private var bytesRemaining = 0L
    // Set at the end of open, so close calls transferEnded once per successful open and not at all
    // when open threw.
    private var opened = false

    // Byte count and start time of the current throughput log window, reset on each open and after
    // each log line.
    private var reportedBytes = 0L
    private var reportStartMs = 0L

    override fun open(dataSpec: DataSpec): Long {
        uri = dataSpec.uri
        transferInitializing(dataSpec)
        val target = dataSpec.uri
        val segments = target.pathSegments
        val host = target.host
        if (host.isNullOrEmpty() || segments.size < 2) {
            throw DataSourceException(PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND)
        }
        val share = segments[0]
        val path = segments.drop(1).joinToString("/")
        // The full URI string keys the handle cache, so a handle is reused only when the next open
        // names exactly the same URI.
        val cacheKey = target.toString()
        key = cacheKey
        // A cached handle already carries its length; only a fresh open asks the server with
        // length(), and any failure there becomes a connection error.
        val handle = SmbHandleCache.acquire(cacheKey) ?: try {
            val file = SmbManager.openRandomAccess(host, share, path, credentials)
            ReusableSmbHandle(file, file.length())
        } catch (e: Exception) {
            throw DataSourceException(e, PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED)
        }
        // A position equal to the length is allowed and yields zero bytes; past it, the handle
        // goes back to the cache before throwing so it is not leaked.
        if (dataSpec.position > handle.length) {
            SmbHandleCache.release(cacheKey, handle)
            throw DataSourceException(PlaybackException.ERROR_CODE_IO_READ_POSITION_OUT_OF_RANGE)
        }
        // For a 10 000-byte file at position 4 000, length 2 000 gives 2 000, and an unset length
        // gives 6 000.
        bytesRemaining = if (dataSpec.length != C.LENGTH_UNSET.toLong()) {
            minOf(dataSpec.length, handle.length - dataSpec.position)
        } else {
            handle.length - dataSpec.position
        }
        // The session's end is position + bytesRemaining, so the prefetcher never reads beyond
        // what this open will hand out.
        val s = SmbPrefetchSession(handle.file, handle.length, dataSpec.position, dataSpec.position + bytesRemaining)
        session = s
        // Lets the prefetch thread replace a failed handle with a fresh one on the same file and
        // credentials.
        val reopen = { SmbManager.openRandomAccess(host, share, path, credentials) }
        // The loop gets the session, key and reopen closure as arguments, so it keeps working
        // after close clears the session field.
        s.thread = Thread({ prefetchLoop(s, cacheKey, reopen) }, "smb-prefetch").apply {
            isDaemon = true
            start()
        }
        opened = true
        reportedBytes = 0L
        reportStartMs = SystemClock.elapsedRealtime()
        transferStarted(dataSpec)
        return bytesRemaining
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        if (length == 0) return 0
        // Checked before touching the session, so a fully consumed range ends without waiting on
        // the queue.
        if (bytesRemaining == 0L) return C.RESULT_END_OF_INPUT
        val s = session ?: throw IOException("SMB 数据源未打开")
        var chunk = s.currentChunk
        // Loops until a chunk with unread bytes is current; a fully consumed chunk marked eof ends
        // input, otherwise the next chunk is polled.
        while (chunk == null || s.currentChunkOffset >= chunk.length) {
            if (chunk != null && chunk.eof) return C.RESULT_END_OF_INPUT
            val next = try {
                s.queue.poll(100, TimeUnit.MILLISECONDS)
            } catch (e: InterruptedException) {
                Thread.currentThread().interrupt()
                throw InterruptedIOException()
            }
            if (next == null) {
                // Nothing arrived, the prefetch thread has exited and the queue is empty, so no
                // more data can come; this fails instead of spinning.
                if (s.thread?.isAlive != true && s.queue.isEmpty()) {
                    throw DataSourceException(PlaybackException.ERROR_CODE_IO_UNSPECIFIED)
                }
                continue
            }
            // Error chunks are queued in order, so this is thrown only after every good chunk
            // before it has been consumed.
            next.error?.let { throw DataSourceException(it, PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED) }
            chunk = next
            s.currentChunk = next
            s.currentChunkOffset = 0
        }
        // Copies the smallest of the request, the rest of the chunk and the rest of the range:
        // asking 65 536 with 10 000 left in the chunk copies 10 000.
        val n = minOf(length.toLong(), (chunk.length - s.currentChunkOffset).toLong(), bytesRemaining).toInt()
        System.arraycopy(chunk.data, s.currentChunkOffset, buffer, offset, n)
        s.currentChunkOffset += n
        bytesRemaining -= n
        bytesTransferred(n)
        report(n)
        return n
    }

    override fun getUri(): Uri? = uri

    override fun close() {
        val s = session
        session = null
        uri = null
        if (s != null) {
            // closeRequested makes the prefetch thread release the handle itself if it outlives
            // the join; clearing the queue makes room for a pending offer.
            s.closeRequested = true
            s.stop = true
            s.clearQueue()
            val t = s.thread
            try {
                // The bounded join keeps close from blocking long on a slow SMB read; both this
                // thread and the prefetch thread may reach finishHandle, and handleDisposed allows
                // only one release.
                t?.join(PREFETCH_JOIN_TIMEOUT_MS)
            } catch (_: InterruptedException) {
                Thread.currentThread().interrupt()
            }
            // 预读线程已退出则在此交回句柄，否则由它退出时自行交回
            if (t?.isAlive != true) finishHandle(s, key ?: "")
        }
        if (opened) {
            opened = false
            transferEnded()
        }
    }

    /** 吞吐日志：每满 [REPORT_BYTES] 且距上次不少于 [REPORT_INTERVAL_MS] 打一条 */
    private fun report(n: Int) {
        reportedBytes += n
        val now = SystemClock.elapsedRealtime()
        val elapsed = now - reportStartMs
        // Both limits must hold: 4 MB read in 1 s is not logged until 3 s have passed, by which
        // time the count has grown.
        if (reportedBytes >= REPORT_BYTES && elapsed >= REPORT_INTERVAL_MS) {
            Log.d(SMB_LOG_TAG, "SMB 读取 ${reportedBytes / 1024} KB / ${elapsed}ms")
            reportedBytes = 0L
            reportStartMs = now
        }
    }

    private companion object {
        /** 后台预读：首块 [FIRST_PREFETCH_BYTES]，之后每块 [PREFETCH_BLOCK_BYTES]，按子块读满 */
        fun prefetchLoop(s: SmbPrefetchSession, key: String, reopen: () -> SmbRandomAccessFile) {
            var pos = s.startPosition
            // The first block is 512 KB, so the first chunk is queued after only that much is
            // read; later blocks are 4 MB.
            var blockSize = FIRST_PREFETCH_BYTES
            try {
                while (!s.stop && pos < s.maxEndPosition) {
                    // The last block is cut to the range end: with 1 MB left and a 4 MB block
                    // size, 1 MB is read.
                    val want = minOf(blockSize.toLong(), s.maxEndPosition - pos).toInt()
                    val data = ByteArray(want)
                    var filled = 0
                    var eof = false
                    var error: Exception? = null
                    var retries = 0
                    // Fills the block in sub-blocks of at most 512 KB, seeking before every read
                    // so the position stays right after reopen swaps the handle.
                    while (filled < want && !s.stop) {
                        try {
                            // Holding handleLock makes finishHandle wait for an in-flight read and
                            // keeps each seek paired with its read.
                            val n = synchronized(s.handleLock) {
                                s.handle.seek(pos + filled)
                                s.handle.read(data, filled, minOf(PREFETCH_IO_SUB_BLOCK_BYTES, want - filled))
                            }
                            // A non-positive count means end of file; the partly filled block is
                            // still queued with eof set.
                            if (n <= 0) {
                                eof = true
                                break
                            }
                            filled += n
                        } catch (e: Exception) {
                            // Retries are counted per block, so with MAX_READ_RETRIES = 1 the
                            // handle is reopened once and the same sub-block is read again; a
                            // failed reopen or a second failure ends the block with an error.
                            if (retries++ < MAX_READ_RETRIES && !s.stop) {
                                Log.w(SMB_LOG_TAG, "SMB 读取失败，重开句柄重试：${e.message}")
                                try {
                                    synchronized(s.handleLock) {
                                        closeQuietly(s.handle)
                                        s.handle = reopen()
                                    }
                                    continue
                                } catch (re: Exception) {
                                    error = re
                                    break
                                }
                            }
                            error = e
                            break
                        }
                    }
                    // On stop the block is dropped unqueued, since close has already cleared the
                    // queue.
                    if (s.stop) break
                    val chunk = if (error != null) {
                        PrefetchChunk(pos, EMPTY_BYTES, 0, error = error)
                    } else {
                        PrefetchChunk(pos, data, filled, eof)
                    }
                    // offer waits in 50 ms steps while the queue is full, so a stop is noticed
                    // even when the reader takes nothing.
                    while (!s.stop && !s.queue.offer(chunk, 50, TimeUnit.MILLISECONDS)) {
                        // 队列满时等待读取方取走
                    }
                    // Marking the handle disposed makes a later finishHandle a no-op, so the
                    // failed handle is closed here rather than cached.
                    if (error != null) {
                        // 出错的句柄不再复用
                        synchronized(s.handleLock) {
                            if (!s.handleDisposed) {
                                s.handleDisposed = true
                                closeQuietly(s.handle)
                            }
                        }
                        break
                    }
                    if (eof) break
                    // Advances by what was filled; every block after the first uses the full block
                    // size.
                    pos += filled
                    blockSize = PREFETCH_BLOCK_BYTES
                }
            } catch (_: InterruptedException) {
            } finally {
                // Releases only when close has asked; if the thread ended on its own first,
                // close's join sees it dead and releases instead.
                if (s.closeRequested) finishHandle(s, key)
            }
        }

        /** 句柄只交回一次：进 [SmbHandleCache] 供下次复用 */
        fun finishHandle(s: SmbPrefetchSession, key: String) {
            // Waits for any in-flight read, then caches the current handle with the length the
            // session was opened with.
            synchronized(s.handleLock) {
                if (s.handleDisposed) return
                s.handleDisposed = true
                SmbHandleCache.release(key, ReusableSmbHandle(s.handle, s.fileLength))
            }
        }

        fun closeQuietly(file: SmbRandomAccessFile) {
            try {
                file.close()
            } catch (_: Exception) {
            }
        }
    }
}
