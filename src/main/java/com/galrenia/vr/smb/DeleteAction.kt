/*
 * Deletes one file or one empty folder in a share, then polls to confirm that it is gone. A folder
 * is resolved again as a directory and rejected if list() returns anything. The rejection raises
 * SmbException with NT_STATUS_CANNOT_DELETE, so the SmbException catch below maps it like any
 * other server failure, using the '删除' label.
 */
package com.galrenia.vr.smb

import jcifs.CIFSContext
import jcifs.CIFSException
import jcifs.smb.NtStatus
import jcifs.smb.SmbException

/** [SmbManager.delete] 的接力对象实现。 */
internal class DeleteAction(
    private val host: String,
    private val share: String,
    private val targetPath: String,
) : (CIFSContext) -> Boolean {
    override fun invoke(ctx: CIFSContext): Boolean {
        try {
            val file = SmbManager.resolvePath(host, share, targetPath, ctx)
            if (!file.exists()) {
                throw SmbNetworkException("文件或文件夹不存在，可能已被移动或删除")
            }
            // 文件夹按目录类型（带尾部斜杠）重新解析。
            // 只删空文件夹：SmbFile.delete() 会连内容一起删，
            // 所以非空时按“无法删除”状态报错（提示只支持删除空文件夹）。
            val target = if (file.isDirectory) {
                SmbManager.resolveDirectory(host, share, targetPath, ctx).also {
                    if (it.list().isNotEmpty()) throw SmbException(NtStatus.NT_STATUS_CANNOT_DELETE, false)
                }
            } else {
                file
            }

            target.delete()

            // 删除后复查：仍存在则每隔 150ms 重试，共检查 4 次。
            var deleted = false
            // The loop never exits early, so all four passes always run. If the entry is already
            // gone, each pass only sets deleted. If it persists, each pass waits 150 ms and calls
            // delete again, which means up to four retries and about 600 ms in total.
            repeat(4) {
                if (!target.exists()) {
                    deleted = true
                } else {
                    try {
                        Thread.sleep(150)
                        target.delete()
                    } catch (e: InterruptedException) {
                        Thread.currentThread().interrupt()
                    } catch (_: Exception) {
                    }
                }
            }
            if (!deleted && target.exists()) {
                throw SmbNetworkException("删除未生效（文件仍被占用或共享只读）：${file.name}")
            }
            return true
        } catch (e: SmbException) {
            throw SmbManager.mapFileOperationException(e, "删除")
        } catch (e: CIFSException) {
            throw SmbNetworkException("删除失败：${e.message}", e)
        } catch (e: Exception) {
            throw SmbManager.mapException(e)
        }
    }
}
