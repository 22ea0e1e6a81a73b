/*
 * Predicate over SmbEntry values that rejects every entry, returning false unconditionally.
 */
package com.galrenia.vr.ui

import com.galrenia.vr.smb.SmbEntry

internal object AlwaysFalseEntry : (SmbEntry) -> Boolean {
    override fun invoke(it: SmbEntry): Boolean = false
}
