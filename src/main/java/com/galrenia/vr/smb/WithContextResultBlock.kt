package com.galrenia.vr.smb

import jcifs.CIFSContext

/** 以给定的 [ctx] 执行 [block] 的无参包装。 */
internal class WithContextResultBlock<T>(
    private val block: (CIFSContext) -> T,
    private val ctx: CIFSContext,
) : () -> T {
    override fun invoke(): T = block(ctx)
}
