package com.galrenia.vr.smb

private const val SMB_LOG_TAG = "SmbDataSource"

/** 吞吐日志的字节间隔 (4 MB) */
private const val REPORT_BYTES = 4L * 1024 * 1024
/** 日志打印最小时间间隔（毫秒） */
private const val REPORT_INTERVAL_MS = 3_000L
/** 读取失败时的最大重试次数 */
private const val MAX_READ_RETRIES = 1
/** 句柄复用超时（毫秒） */
private const val HANDLE_REUSE_TIMEOUT_MS = 30_000L
/** 预读单块大小（字节） */
private const val PREFETCH_BLOCK_BYTES = 4 * 1024 * 1024
/** 每次连续读取放进块的 I/O 子块大小（字节） */
private const val PREFETCH_IO_SUB_BLOCK_BYTES = 512 * 1024
/** 预读队列深度（块数）；总预读容量 ≈ depth * BLOCK 字节 */
private const val PREFETCH_QUEUE_BLOCKS = 3
/** 首块预读字节数 */
private const val FIRST_PREFETCH_BYTES = 512 * 1024
/** 预读线程停机前等待它自然退出的最长时间（毫秒） */
private const val PREFETCH_JOIN_TIMEOUT_MS = 300L

/**
 * Shared empty array, so empty results need no new allocation.
 */
internal val EMPTY_BYTES = ByteArray(0)
