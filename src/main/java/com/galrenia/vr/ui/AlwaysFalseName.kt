/*
 * Predicate over name strings that returns false for any input.
 */
package com.galrenia.vr.ui

internal object AlwaysFalseName : (String) -> Boolean {
    override fun invoke(it: String): Boolean = false
}
