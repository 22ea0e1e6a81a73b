/*
 * Keeps at most one SMB handle alive between playbacks, keyed by URI string, so reopening the same
 * file within HANDLE_REUSE_TIMEOUT_MS reuses its connection. acquire hands the handle out and
 * empties the slot, so one data source owns it at a time, and release puts it back and restarts
 * the idle clock.
 */
package com.galrenia.vr.smb

import android.os.SystemClock
import android.util.Log
import jcifs.smb.SmbRandomAccessFile

/**
 * SMB 句柄进程级缓存（关闭播放后依然保活）。
 *
 * 单例，保持一个打开的 SMB 句柄以便下次播放同一文件时直接复用。
 * 空闲超时或被新文件替换时才真正关闭。
 */
internal object SmbHandleCache {
    private var cachedKey: String? = null
    private var cachedHandle: ReusableSmbHandle? = null
    private var lastReleaseMs: Long = 0L

    @Synchronized
    fun acquire(key: String): ReusableSmbHandle? {
        val handle = cachedHandle ?: return null
        val now = SystemClock.elapsedRealtime()
        // Expiry is checked only here, so an idle handle stays open until the next acquire; a
        // different key or an expired handle is closed and null returned.
        if (cachedKey == key && now - lastReleaseMs <= HANDLE_REUSE_TIMEOUT_MS) {
            Log.d(SMB_LOG_TAG, "SMB 复用句柄: $key（距上次使用 ${now - lastReleaseMs}ms）")
            cachedKey = null
            cachedHandle = null
            return handle
        }
        Log.d(SMB_LOG_TAG, if (cachedKey != key)
            "SMB 句柄缓存换文件，关闭旧句柄：$cachedKey" else
            "SMB 句柄缓存超时（${now - lastReleaseMs}ms > 30000ms），关闭旧句柄：$cachedKey")
        closeQuietly(handle.file)
        cachedKey = null
        cachedHandle = null
        return null
    }

    @Synchronized
    fun release(key: String, handle: ReusableSmbHandle) {
        cachedHandle?.let {
            // The identity check keeps a handle released twice from closing itself.
            if (it.file !== handle.file) {
                Log.d(SMB_LOG_TAG, "SMB 句柄缓存替换（$cachedKey -> $key），关闭旧句柄")
                closeQuietly(it.file)
            }
        }
        cachedKey = key
        cachedHandle = handle
        lastReleaseMs = SystemClock.elapsedRealtime()
    }

    private fun closeQuietly(file: SmbRandomAccessFile) {
        try {
            file.close()
        } catch (e: Exception) {
            Log.w(SMB_LOG_TAG, "关闭缓存 SMB 句柄失败", e)
        }
    }
}
