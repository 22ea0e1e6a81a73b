/*
 * Maps a File to its last path segment, without parent directories.
 */
package com.galrenia.vr.ui

import java.io.File

object FileNameSelector : (File) -> String {
    override fun invoke(file: File): String = file.name
}
