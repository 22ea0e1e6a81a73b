/*
 * Key selector that reports whether a file is a directory, through FileOpHelper.
 */
package com.galrenia.vr.ui

import com.galrenia.vr.util.FileOpHelper
import java.io.File

internal object SortByDirectory : (File) -> Boolean {
    override fun invoke(file: File): Boolean = FileOpHelper.safeIsDirectory(file)
}
