/*
 * Moves one file or folder into another folder of the same share by calling renameTo, as a
 * function of a CIFS context the caller supplies. It runs the same checks as the copy action: the
 * source must exist, the destination folder must exist (the share root is used for an empty path),
 * and no entry with the same name may be there. Failures are mapped with the '移动' label.
 */
package com.galrenia.vr.smb

import jcifs.CIFSContext
import jcifs.CIFSException
import jcifs.smb.SmbException
import jcifs.smb.SmbFile


/** [SmbManager.move] 的接力对象实现。 */
internal class MoveAction(
    private val host: String,
    private val share: String,
    private val sourcePath: String,
    private val destDir: String,
) : (CIFSContext) -> Boolean {
    override fun invoke(ctx: CIFSContext): Boolean {
        try {
            val source = SmbManager.resolvePath(host, share, sourcePath, ctx)
            if (!source.exists()) {
                throw SmbNetworkException("源文件或文件夹不存在，可能已被移动或删除")
            }
            val isDirectory = source.isDirectory
            // 源是文件夹时按目录类型解析（同删除）。
            val target =
                if (isDirectory) SmbManager.resolveDirectory(host, share, sourcePath, ctx) else source
            val toDir = if (destDir.isEmpty()) SmbManager.shareRoot(host, share, ctx) else SmbManager.resolveDirectory(host, share, destDir, ctx)
            if (!toDir.exists() || !toDir.isDirectory) {
                throw SmbNetworkException("目标文件夹不存在")
            }
            // The moved entry keeps its last path segment as its name. For example, 'show/ep1'
            // lands as 'ep1' in the new folder.
            val name = sourcePath.substringAfterLast('/')
            val dst =
                if (isDirectory) SmbFile(toDir, "$name/") else SmbFile(toDir, name)
            if (dst.exists()) {
                throw SmbNetworkException("目标文件夹里已存在同名文件或文件夹：$name")
            }
            // Unlike the copy action, nothing here removes a destination entry if renameTo fails;
            // the exception goes straight to the catches below.
            target.renameTo(dst)
        } catch (e: SmbException) {
            throw SmbManager.mapFileOperationException(e, "移动")
        } catch (e: CIFSException) {
            throw SmbNetworkException("移动失败：${e.message}", e)
        } catch (e: Exception) {
            throw SmbManager.mapException(e)
        }
        return true
    }
}
