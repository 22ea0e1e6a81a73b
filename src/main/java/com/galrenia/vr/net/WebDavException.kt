/*
 * Exception carrying a WebDavErrorKind and an HTTP status that defaults to zero.
 */
package com.galrenia.vr.net

class WebDavException(
    val kind: WebDavErrorKind,
    val httpCode: Int = 0,
    message: String? = null,
    cause: Throwable? = null,
) : Exception(message, cause)
