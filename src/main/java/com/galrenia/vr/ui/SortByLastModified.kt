/*
 * Key selector that returns a file's last-modified time for sorting.
 */
package com.galrenia.vr.ui

import java.io.File

internal object SortByLastModified : (File) -> Long {
    override fun invoke(file: File): Long = file.lastModified()
}
