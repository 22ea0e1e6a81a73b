/*
 * Predicate that is true when a path string is in the removed set.
 */
package com.galrenia.vr.ui

import java.util.HashSet

internal class RemovedPathCheck(
    private val removed: HashSet<String>
) : (String) -> Boolean {
    override fun invoke(it: String): Boolean = it in removed
}
