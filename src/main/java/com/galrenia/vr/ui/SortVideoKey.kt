/*
 * Extracts an SmbEntry's isVideo flag as a Boolean sort key.
 */
package com.galrenia.vr.ui

import com.galrenia.vr.smb.SmbEntry

internal object SortVideoKey : (SmbEntry) -> Boolean {
    override fun invoke(it: SmbEntry): Boolean = it.isVideo
}
