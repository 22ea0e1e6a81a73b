/*
 * Predicate that is true when an SmbEntry's path is in the removed set.
 */
package com.galrenia.vr.ui

import com.galrenia.vr.smb.SmbEntry

import java.util.HashSet

internal class RemovedEntryCheck(
    private val removed: HashSet<String>
) : (SmbEntry) -> Boolean {
    override fun invoke(it: SmbEntry): Boolean = it.path in removed
}
