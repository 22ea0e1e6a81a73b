/*
 * Renames a file or folder inside its current parent directory, as a function of a CIFS context
 * that returns true when renameTo returns without throwing. The source must exist and is resolved
 * as a directory when it is one. The parent is the share root when parentPath is empty. An
 * existing target is refused unless caseOnlyChange is set. SmbException goes to
 * mapFileOperationException, other CIFS errors become SmbNetworkException, and anything else,
 * including the checks' own exceptions, goes through mapException.
 */
package com.galrenia.vr.smb

import jcifs.CIFSContext
import jcifs.CIFSException
import jcifs.smb.SmbException
import jcifs.smb.SmbFile

internal class RenameBlock(
    private val host: String,
    private val share: String,
    private val sourcePath: String,
    private val parentPath: String,
    private val targetName: String,
    private val caseOnlyChange: Boolean,
) : (CIFSContext) -> Boolean {
    override fun invoke(ctx: CIFSContext): Boolean =
        try {
            val sourceFile = SmbManager.resolvePath(host, share, sourcePath, ctx)
            if (!sourceFile.exists()) {
                throw SmbNetworkException("文件或文件夹不存在，可能已被移动或删除")
            }
            val isDir = sourceFile.isDirectory
            val resolvedSource = if (isDir) SmbManager.resolveDirectory(host, share, sourcePath, ctx) else sourceFile
            val parentDir = if (parentPath.isEmpty()) SmbManager.shareRoot(host, share, ctx)
            else SmbManager.resolveDirectory(host, share, parentPath, ctx)
            if (!parentDir.exists() || !parentDir.isDirectory) {
                throw SmbNetworkException("原文件所在目录不存在")
            }
            // Directory targets take a trailing slash, the form jcifs uses for directory URLs.
            val targetFile = if (isDir) SmbFile(parentDir, "$targetName/") else SmbFile(parentDir, targetName)
            // 仅大小写变化时目标在不区分大小写的共享上会显示为已存在，不视为冲突
            if (targetFile.exists() && !caseOnlyChange) {
                throw SmbNetworkException("当前目录里已存在同名文件或文件夹：$targetName")
            }
            resolvedSource.renameTo(targetFile)
            true
        } catch (e: SmbException) {
            throw SmbManager.mapFileOperationException(e, "重命名")
        } catch (e: CIFSException) {
            throw SmbNetworkException("重命名失败：${e.message}", e)
        } catch (e: Exception) {
            throw SmbManager.mapException(e)
        }
}
