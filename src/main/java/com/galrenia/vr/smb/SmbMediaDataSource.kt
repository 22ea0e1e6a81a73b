/*
 * Feeds a file on an SMB share to Android's media framework, reading on demand through one lazily
 * opened random-access handle and keeping the file's first 1 MiB in memory. getSize, readAt and
 * close share one lock guarding the handle, the cached size, the prefix buffer and the closed
 * flag. The size comes from the constructor when positive, otherwise from a lookup on first use.
 * readAt answers reads that start inside the prefix from memory and all others by seek and read.
 * It returns -1 at end of file, after close, or on any error.
 */
package com.galrenia.vr.smb

import android.media.MediaDataSource

import jcifs.smb.SmbRandomAccessFile

/**
 * SMB 流式 MediaDataSource：通过 jcifs 随机访问句柄按需读取，
 * 文件开头的前 [PREFIX_BYTES] 字节预读到内存。
 */
class SmbMediaDataSource(
    private val host: String,
    private val share: String,
    private val path: String,
    private val credentials: SmbCredentials?,
    knownSize: Long = -1,
) : MediaDataSource() {
    private val lock = Any()
    private var file: SmbRandomAccessFile? = null
    private var closed = false

    /** 真实文件大小；延迟拿取，失败则保持 -1。 */
    private var size: Long = if (knownSize > 0) knownSize else -1

    /** 首块预读缓存（位置 0 起的前若干字节）。 */
    private var prefix: ByteArray? = null
    /**
     * Count of valid bytes in prefix, which is below the buffer length when the first read stops
     * short.
     */
    private var prefixLength = 0

    override fun getSize(): Long = synchronized(lock) {
        if (closed) {
            return@synchronized -1
        }
        // A failed lookup leaves -1, so the next call tries again.
        if (size < 0) {
            try {
                size = SmbManager.fileSize(host, share, path, credentials)
            } catch (_: Exception) {
                size = -1
            }
        }
        return@synchronized size
    }

    override fun readAt(position: Long, buffer: ByteArray, offset: Int, count: Int): Int {
        if (count <= 0) {
            return 0
        }
        val total = getSize()
        if (total <= 0 || position < 0 || position >= total) {
            return -1
        }
        synchronized(lock) {
            if (closed) {
                return -1
            }
            try {
                // 首块命中内存时直接返回，免 SMB 往返
                if (position < PREFIX_BYTES) {
                    ensurePrefixLoaded(total)
                    if (position < prefixLength) {
                        // A prefix hit stops at the prefix end. With a full 1,048,576-byte prefix,
                        // position 1,048,000 and count 4096 return 576 bytes, and the player asks
                        // again for the rest.
                        val copy = minOf(count, prefixLength - position.toInt())
                        System.arraycopy(prefix!!, position.toInt(), buffer, offset, copy)
                        return copy
                    }
                }
                val access = ensureOpen() ?: return -1
                access.seek(position)
                // Clamps the request to the bytes left before the known size, so the read never
                // goes past the end.
                val canRead = minOf(count.toLong(), total - position).toInt()
                if (canRead <= 0) {
                    return -1
                }
                val read = access.read(buffer, offset, canRead)
                return if (read <= 0) -1 else read
            } catch (_: Exception) {
                return -1
            }
        }
    }

    private fun ensurePrefixLoaded(total: Long) {
        if (prefix != null) {
            return
        }
        // Called only under the lock from readAt. If a read fails, prefix stays null and the next
        // call tries again.
        val wanted = minOf(total, PREFIX_BYTES.toLong()).toInt()
        if (wanted <= 0) {
            return
        }
        val access = ensureOpen() ?: return
        try {
            val buffer = ByteArray(wanted)
            var read = 0
            access.seek(0L)
            while (read < wanted) {
                val n = access.read(buffer, read, wanted - read)
                if (n <= 0) {
                    break
                }
                read += n
            }
            if (read > 0) {
                prefix = buffer
                prefixLength = read
            }
        } catch (_: Exception) {
            // 预读失败不影响后续随机读
        }
    }

    private fun ensureOpen(): SmbRandomAccessFile? {
        file?.let { return it }
        return try {
            SmbManager.openRandomAccess(host, share, path, credentials).also { file = it }
        } catch (_: Exception) {
            null
        }
    }

    override fun close() {
        synchronized(lock) {
            if (closed) {
                return
            }
            closed = true
            try {
                file?.close()
            } catch (_: Exception) {
            }
            file = null
            prefix = null
            prefixLength = 0
        }
    }

    private companion object {
        /** 首块预读上限 1MB。 */
        const val PREFIX_BYTES = 1024 * 1024
    }
}
