/*
 * Extracts an SmbEntry's isVrVideo flag as a Boolean sort key.
 */
package com.galrenia.vr.ui

import com.galrenia.vr.smb.SmbEntry

internal object SortVrVideoKey : (SmbEntry) -> Boolean {
    override fun invoke(it: SmbEntry): Boolean = it.isVrVideo
}
