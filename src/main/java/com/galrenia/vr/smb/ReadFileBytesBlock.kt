/*
 * Wraps one file read as a function of a CIFS context and lets only the app's two SMB exception
 * types escape. SmbAuthException and SmbNetworkException from the read pass through unchanged. An
 * SmbException whose status is access denied or a missing name or path gets its own message, and
 * any other SmbException goes to mapFileOperationException. Remaining CIFS and I/O errors become
 * SmbNetworkException, and any other exception goes through mapException.
 */
package com.galrenia.vr.smb

import java.io.IOException

import jcifs.CIFSContext
import jcifs.CIFSException
import jcifs.smb.SmbException

// NTSTATUS 错误码（有符号 32 位形式）
private const val NT_STATUS_ACCESS_DENIED = -1073741790
private const val NT_STATUS_OBJECT_NAME_NOT_FOUND = -1073741772
private const val NT_STATUS_OBJECT_PATH_NOT_FOUND = -1073741766

/** 读取文件字节，并把 SMB 错误映射为 [SmbAuthException] / [SmbNetworkException]。 */
internal class ReadFileBytesBlock(
    private val host: String,
    private val share: String,
    private val path: String,
    private val limit: Int,
) : (CIFSContext) -> ByteArray {
    override fun invoke(ctx: CIFSContext): ByteArray =
        try {
            SmbManager.doReadFileBytes(host, share, path, limit, ctx)
        } catch (e: SmbAuthException) {
            throw e
        } catch (e: SmbNetworkException) {
            throw e
        } catch (e: SmbException) {
            // Reading the status may itself throw; 0 then falls through to the else branch.
            val ntStatus = try { e.ntStatus } catch (_: Exception) { 0 }
            when (ntStatus) {
                NT_STATUS_ACCESS_DENIED ->
                    throw SmbAuthException("没有读取权限：当前账号没有该文件的读取权限", e)
                NT_STATUS_OBJECT_NAME_NOT_FOUND, NT_STATUS_OBJECT_PATH_NOT_FOUND ->
                    throw SmbNetworkException("文件不存在，可能已被移动或删除", e)
                else -> throw SmbManager.mapFileOperationException(e, "读取")
            }
        } catch (e: CIFSException) {
            throw SmbNetworkException("读取文件失败：${e.message}", e)
        } catch (e: IOException) {
            throw SmbNetworkException("读取文件失败：${e.message}", e)
        } catch (e: Exception) {
            throw SmbManager.mapException(e)
        }
}
