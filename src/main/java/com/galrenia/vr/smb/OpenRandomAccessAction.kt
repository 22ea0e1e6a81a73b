/*
 * Opens a read-only random-access handle on one file in a share, using the caller-supplied
 * context. The caller receives the open handle. Only SmbException is wrapped, as
 * SmbNetworkException; any other failure propagates unchanged.
 */
package com.galrenia.vr.smb

import jcifs.CIFSContext
import jcifs.smb.SmbException
import jcifs.smb.SmbRandomAccessFile

/** [SmbManager.openRandomAccess] 的接力对象实现。 */
internal class OpenRandomAccessAction(
    private val host: String,
    private val share: String,
    private val path: String,
) : (CIFSContext) -> SmbRandomAccessFile {
    override fun invoke(ctx: CIFSContext): SmbRandomAccessFile =
        try {
            SmbManager.resolveFile(host, share, path, ctx).openRandomAccess("r")
        } catch (e: SmbException) {
            throw SmbNetworkException("打开视频文件失败：${e.message}", e)
        }
}
