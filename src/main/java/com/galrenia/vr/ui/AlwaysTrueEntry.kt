/*
 * Predicate over SmbEntry values that accepts every entry, returning true unconditionally.
 */
package com.galrenia.vr.ui

import com.galrenia.vr.smb.SmbEntry

internal object AlwaysTrueEntry : (SmbEntry) -> Boolean {
    override fun invoke(it: SmbEntry): Boolean = true
}
