/*
 * Maps a File to its last-modified time as a reusable selector.
 */
package com.galrenia.vr.ui

import java.io.File

internal object LastModifiedSelector : Function1<File, Long> {
    override fun invoke(it: File) = it.lastModified()
}
