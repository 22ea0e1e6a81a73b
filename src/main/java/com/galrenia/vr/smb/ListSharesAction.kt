/*
 * Binds one host for SmbManager.doListShares, which runs against the caller-supplied CIFS context.
 */
package com.galrenia.vr.smb

import jcifs.CIFSContext

/** [SmbManager.listShares] 的接力对象实现。 */
internal class ListSharesAction(
    private val host: String,
) : (CIFSContext) -> List<String> {
    override fun invoke(ctx: CIFSContext): List<String> = SmbManager.doListShares(host, ctx)
}
