/*
 * Each invoke returns whatever SmbManager.createBaseContext(true) yields; the guest provider
 * passes false instead.
 */
package com.galrenia.vr.smb

import jcifs.CIFSContext

/** 基础上下文的懒加载提供者。 */
internal object BaseContextProvider : () -> CIFSContext {
    override fun invoke(): CIFSContext = SmbManager.createBaseContext(true)
}
