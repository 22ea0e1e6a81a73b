/*
 * Copies one file or folder inside a single share into a destination folder, as a function that
 * runs on a CIFS context the caller supplies. The source must exist, the destination folder must
 * exist (the share root is used when the destination path is empty), and no entry with the same
 * name may already be there. The copy is then made recursively, and a partial copy is removed if
 * it fails. SmbAuthException and SmbNetworkException pass through unchanged, and other errors go
 * through SmbManager's mapping helpers.
 */
package com.galrenia.vr.smb

import java.io.IOException

import jcifs.CIFSContext
import jcifs.CIFSException
import jcifs.smb.SmbException
import jcifs.smb.SmbFile


/** [SmbManager.copy] 的接力对象实现。 */
internal class CopyAction(
    private val host: String,
    private val share: String,
    private val sourceRel: String,
    private val destDirRel: String,
) : (CIFSContext) -> Boolean {
    override fun invoke(ctx: CIFSContext): Boolean {
        try {
            val source = SmbManager.resolvePath(host, share, sourceRel, ctx)
            if (!source.exists()) {
                throw SmbNetworkException("源文件或文件夹不存在，可能已被移动或删除")
            }
            val isDirectory = source.isDirectory
            val toDir =
                if (destDirRel.isEmpty()) {
                    SmbManager.shareRoot(host, share, ctx)
                } else {
                    SmbManager.resolveDirectory(host, share, destDirRel, ctx)
                }
            if (!toDir.exists() || !toDir.isDirectory) {
                throw SmbNetworkException("目标文件夹不存在")
            }
            // The copy keeps the last path segment as its name. For example, 'videos/clip.mp4'
            // gives 'clip.mp4', and a path with no '/' is used whole.
            val name = sourceRel.substringAfterLast('/')
            val dst =
                if (isDirectory) SmbFile(toDir, "$name/") else SmbFile(toDir, name)
            if (dst.exists()) {
                throw SmbNetworkException("目标文件夹里已存在同名文件或文件夹：$name")
            }
            try {
                val from = if (isDirectory) SmbManager.resolveDirectory(host, share, sourceRel, ctx) else source
                SmbManager.copyRecursive(from, dst, isDirectory, 0)
            } catch (e: Throwable) {
                // 任何失败都收掉已写入的半成品目标。
                SmbManager.deleteRecursivelyQuietly(dst)
                throw e
            }
        } catch (e: SmbAuthException) {
            throw e
        } catch (e: SmbNetworkException) {
            throw e
        } catch (e: SmbException) {
            throw SmbManager.mapFileOperationException(e, "复制")
        } catch (e: CIFSException) {
            throw SmbNetworkException("复制失败：${e.message}", e)
        } catch (e: IOException) {
            throw SmbNetworkException("复制失败：${e.message}", e)
        } catch (e: Exception) {
            throw SmbManager.mapException(e)
        }
        return true
    }
}
