/*
 * Identity function on strings, returning each share name exactly as given.
 */
package com.galrenia.vr.ui

internal object ShareNameIdentity : (String) -> String {
    override fun invoke(it: String): String = it
}
