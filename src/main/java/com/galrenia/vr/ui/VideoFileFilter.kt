/*
 * Accepts a File when VideoSort.isVideoFileName accepts its name.
 */
package com.galrenia.vr.ui

import com.galrenia.vr.util.VideoSort
import java.io.File

object VideoFileFilter : (File) -> Boolean {
    override fun invoke(file: File): Boolean = VideoSort.isVideoFileName(file.name)
}
