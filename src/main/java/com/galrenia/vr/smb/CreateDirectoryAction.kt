/*
 * Creates one named folder under an existing parent folder in a share, as a function of a CIFS
 * context the caller supplies. The parent must exist and be a directory, and the name must not
 * already be in use. The new folder is confirmed with exists() after mkdir(). Each check that
 * fails raises SmbNetworkException, and jcifs errors are mapped with the '创建' label.
 */
package com.galrenia.vr.smb

import java.io.IOException

import jcifs.CIFSContext
import jcifs.CIFSException
import jcifs.smb.SmbException
import jcifs.smb.SmbFile

/** [SmbManager.createDirectory] 的接力对象实现。 */
internal class CreateDirectoryAction(
    private val host: String,
    private val share: String,
    private val parentRel: String,
    private val dirName: String,
) : (CIFSContext) -> Boolean {
    override fun invoke(ctx: CIFSContext): Boolean {
        try {
            val parentDir = SmbManager.resolveDirectory(host, share, parentRel, ctx)
            if (!parentDir.exists() || !parentDir.isDirectory) {
                throw SmbNetworkException("上级文件夹不存在或已被移动")
            }
            // The trailing slash makes the child a directory URL. dirName is appended exactly as
            // given, with no checks at this point.
            val newDir = SmbFile(parentDir, "$dirName/")
            if (newDir.exists()) {
                throw SmbNetworkException("当前目录里已存在同名文件或文件夹：$dirName")
            }
            newDir.mkdir()
            if (!newDir.exists()) {
                // mkdir 后复查目录是否真的建成。
                throw SmbNetworkException("新建文件夹失败：服务器没有创建目录")
            }
        } catch (e: SmbAuthException) {
            throw e
        } catch (e: SmbNetworkException) {
            throw e
        } catch (e: SmbException) {
            throw SmbManager.mapFileOperationException(e, "创建")
        } catch (e: CIFSException) {
            throw SmbNetworkException("新建文件夹失败：${e.message}", e)
        } catch (e: IOException) {
            throw SmbNetworkException("新建文件夹失败：${e.message}", e)
        } catch (e: Exception) {
            throw SmbManager.mapException(e)
        }
        return true
    }
}
