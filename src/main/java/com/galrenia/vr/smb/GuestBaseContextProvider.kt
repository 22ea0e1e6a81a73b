/*
 * Each invoke returns SmbManager.createBaseContext(false), the counterpart of
 * BaseContextProvider's true.
 */
package com.galrenia.vr.smb

import jcifs.CIFSContext

/** 访客基础上下文的懒加载提供者。 */
internal object GuestBaseContextProvider : () -> CIFSContext {
    override fun invoke(): CIFSContext = SmbManager.createBaseContext(false)
}
