package com.galrenia.vr.smb

/**
 * SMB 认证凭证。
 *
 * 当 user 为空时使用匿名 / guest 访问。
 */
data class SmbCredentials(
    val user: String = "",
    val password: String = "",
    val domain: String = ""
) {
    /**
     * Anonymity depends on user alone; password and domain are not checked.
     */
    val isAnonymous: Boolean get() = user.isEmpty()
}
