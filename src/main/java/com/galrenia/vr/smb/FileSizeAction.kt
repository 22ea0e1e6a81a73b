/*
 * Returns the byte length of one regular file in a share, as a function of a CIFS context the
 * caller supplies. A missing path or a directory raises SmbNetworkException. SmbAuthException and
 * SmbNetworkException pass through unchanged, SmbException is mapped with the '读取' label, and
 * other CIFSException becomes a size-read failure.
 */
package com.galrenia.vr.smb

import jcifs.CIFSContext
import jcifs.CIFSException
import jcifs.smb.SmbException

/** [SmbManager.fileSize] 的接力对象实现。 */
internal class FileSizeAction(
    private val host: String,
    private val share: String,
    private val cleanPath: String,
) : (CIFSContext) -> Long {
    override fun invoke(ctx: CIFSContext): Long {
        try {
            val file = SmbManager.resolveFile(host, share, cleanPath, ctx)
            if (!file.exists()) {
                throw SmbNetworkException("文件不存在，可能已被移动或删除")
            }
            if (file.isDirectory) {
                throw SmbNetworkException("目标不是文件")
            }
            return file.length()
        } catch (e: SmbAuthException) {
            throw e
        } catch (e: SmbNetworkException) {
            throw e
        } catch (e: SmbException) {
            throw SmbManager.mapFileOperationException(e, "读取")
        } catch (e: CIFSException) {
            throw SmbNetworkException("读取文件大小失败：${e.message}", e)
        } catch (e: Exception) {
            throw SmbManager.mapException(e)
        }
    }
}
