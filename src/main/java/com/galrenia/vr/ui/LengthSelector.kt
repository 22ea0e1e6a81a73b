/*
 * Maps a File to its length in bytes as a reusable selector.
 */
package com.galrenia.vr.ui

import java.io.File

internal object LengthSelector : Function1<File, Long> {
    override fun invoke(it: File) = it.length()
}
