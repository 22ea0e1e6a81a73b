/*
 * Carries SMB failures such as missing files or failed reads, with an optional cause.
 */
package com.galrenia.vr.smb

class SmbNetworkException(message: String, cause: Throwable? = null) : Exception(message, cause)
