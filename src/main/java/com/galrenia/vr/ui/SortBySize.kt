/*
 * Key selector that returns a file's length in bytes for sorting.
 */
package com.galrenia.vr.ui

import java.io.File

internal object SortBySize : (File) -> Long {
    override fun invoke(file: File): Long = file.length()
}
