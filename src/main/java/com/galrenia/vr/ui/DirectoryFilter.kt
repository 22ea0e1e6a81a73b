/*
 * Predicate that accepts a File only when it is a directory.
 */
package com.galrenia.vr.ui

import java.io.File

object DirectoryFilter : (File) -> Boolean {
    override fun invoke(file: File): Boolean = file.isDirectory
}
