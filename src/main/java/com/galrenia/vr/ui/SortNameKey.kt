/*
 * Extracts an SmbEntry's name as a String key, compared case-sensitively by default.
 */
package com.galrenia.vr.ui

import com.galrenia.vr.smb.SmbEntry

internal object SortNameKey : (SmbEntry) -> String {
    override fun invoke(it: SmbEntry): String = it.name
}
