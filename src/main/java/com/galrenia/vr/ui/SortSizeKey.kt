/*
 * Extracts an SmbEntry's size as a Long sort key.
 */
package com.galrenia.vr.ui

import com.galrenia.vr.smb.SmbEntry

internal object SortSizeKey : (SmbEntry) -> Long {
    override fun invoke(it: SmbEntry): Long = it.size
}
