/*
 * Predicate over name strings that returns true for any input.
 */
package com.galrenia.vr.ui

internal object AlwaysTrueName : (String) -> Boolean {
    override fun invoke(it: String): Boolean = true
}
