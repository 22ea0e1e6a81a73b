/*
 * Key selector that returns a file's name for sorting by name.
 */
package com.galrenia.vr.ui

import java.io.File

internal object SortByName : (File) -> String {
    override fun invoke(file: File): String = file.name
}
