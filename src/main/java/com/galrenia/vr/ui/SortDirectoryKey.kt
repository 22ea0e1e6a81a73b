/*
 * Extracts isDirectory as a Boolean key, and Boolean ordering puts false before true.
 */
package com.galrenia.vr.ui

import com.galrenia.vr.smb.SmbEntry

internal object SortDirectoryKey : (SmbEntry) -> Boolean {
    override fun invoke(it: SmbEntry): Boolean = it.isDirectory
}
