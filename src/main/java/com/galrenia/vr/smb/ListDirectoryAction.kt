/*
 * Binds host, share and path for SmbManager.doListDirectory, which runs on the caller-supplied
 * context; this class adds no error mapping.
 */
package com.galrenia.vr.smb

import jcifs.CIFSContext

/** [SmbManager.listDirectory] 的接力对象实现。 */
internal class ListDirectoryAction(
    private val host: String,
    private val share: String,
    private val path: String,
) : (CIFSContext) -> List<SmbEntry> {
    override fun invoke(ctx: CIFSContext): List<SmbEntry> =
        SmbManager.doListDirectory(host, share, path, ctx)
}
