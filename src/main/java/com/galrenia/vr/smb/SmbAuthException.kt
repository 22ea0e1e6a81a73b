package com.galrenia.vr.smb

/**
 * SMB 认证失败时抛出，携带人类可读的错误提示文案。
 */
class SmbAuthException(message: String, cause: Throwable? = null) : Exception(message, cause)
