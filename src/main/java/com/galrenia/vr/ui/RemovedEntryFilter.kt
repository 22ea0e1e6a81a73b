/*
 * Predicate matching entries whose path is an exact member of the removed set.
 */
package com.galrenia.vr.ui

import com.galrenia.vr.smb.SmbEntry

import java.util.HashSet

internal class RemovedEntryFilter(
    private val removed: HashSet<String>
) : (SmbEntry) -> Boolean {
    override fun invoke(it: SmbEntry): Boolean = it.path in removed
}
