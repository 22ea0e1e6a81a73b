/*
 * Maps each SmbEntry to its name property, ignoring all other fields.
 */
package com.galrenia.vr.ui

import com.galrenia.vr.smb.SmbEntry

internal object FolderNameKey : (SmbEntry) -> String {
    override fun invoke(it: SmbEntry): String = it.name
}
