/*
 * Extracts an SmbEntry's lastModified value as a Long sort key.
 */
package com.galrenia.vr.ui

import com.galrenia.vr.smb.SmbEntry

internal object SortModifiedKey : (SmbEntry) -> Long {
    override fun invoke(it: SmbEntry): Long = it.lastModified
}
