package com.galrenia.vr.ui

import android.net.Uri

import java.io.File

/** 将 File 转为 URI 字符串 */
internal object FileToUriString : (File) -> String {
    /**
     * Gives a file-scheme URI string built from the path.
     */
    override fun invoke(file: File): String = Uri.fromFile(file).toString()
}
