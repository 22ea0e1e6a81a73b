/*
 * Carries an operation's success flag, error code and resulting file.
 */
package com.galrenia.vr.util

import java.io.File

data class FileOpResult(
    val ok: Boolean,
    val error: FileOpError = FileOpError.NONE,
    val target: File? = null
)
