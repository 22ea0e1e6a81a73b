/*
 * Holds the shared state of one prefetch run over a file. This covers the current handle and
 * length, a queue bounded at three chunks, the chunk being consumed with its offset, and volatile
 * stop and close flags. clearQueue drops the buffered chunks and the partly consumed chunk
 * together.
 */
package com.galrenia.vr.smb

import java.util.concurrent.LinkedBlockingQueue

import jcifs.smb.SmbRandomAccessFile

internal class SmbPrefetchSession(
    initialHandle: SmbRandomAccessFile,
    initialLength: Long,
    val startPosition: Long,
    val maxEndPosition: Long,
) {
    @Volatile
    var handle: SmbRandomAccessFile = initialHandle

    @Volatile
    var fileLength: Long = initialLength

    /** 预取块队列，最多缓存 3 块。 */
    val queue = LinkedBlockingQueue<PrefetchChunk>(PREFETCH_QUEUE_BLOCKS)
    val handleLock = Any()

    @Volatile
    var stop = false

    @Volatile
    var closeRequested = false

    @Volatile
    var thread: Thread? = null

    @Volatile
    var currentChunk: PrefetchChunk? = null

    @Volatile
    var currentChunkOffset = 0

    var handleDisposed = false

    fun clearQueue() {
        queue.clear()
        currentChunk = null
        currentChunkOffset = 0
    }
}
