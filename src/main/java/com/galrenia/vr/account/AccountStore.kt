/*
 * Keeps local phone-and-password accounts and a single signed-in phone in one preferences file.
 * register validates its input and adds a "phone|password" entry to a string set. login looks for
 * an exact match of that entry and, on success, records the phone as the session. current builds
 * an Account from the session phone, and logout removes it. The remaining helpers validate and
 * mask numbers and turn register results into user-facing hints.
 */
package com.galrenia.vr.account

import android.content.Context

/**
 * 【已废弃】本地手机号 + 密码占位账号存储（已改用 ServerApi + UserSession）。
 */
@Deprecated("改用 ServerApi + UserSession 真实账号体系")
object AccountStore {

    /** 当前账号快照。 */
    data class Account(
        val phone: String,
        val nickname: String,
        /** 是否 VIP（占位账号统一为非会员）。 */
        val isVip: Boolean
    )

    const val PREFS_NAME = "account_prefs"
    private const val KEY_USERS = "users"          // 字符串集合：每项 "phone|password"
    private const val KEY_SESSION_PHONE = "session_phone"

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * 注册新账号。
     * @return 枚举 [RegisterResult]：OK / EXISTS / INVALID_PHONE / WEAK_PASSWORD
     */
    fun register(context: Context, phone: String, password: String): RegisterResult {
        val p = phone.trim()
        if (!isValidPhone(p)) return RegisterResult.INVALID_PHONE
        if (password.length < 6) return RegisterResult.WEAK_PASSWORD
        // The set from getStringSet is copied into a new mutable set, because the returned
        // instance must not be modified. The copy is what gets written back.
        val users = prefs(context).getStringSet(KEY_USERS, emptySet())!!.toMutableSet()
        // Duplicates are checked on the trimmed phone alone, so one number cannot be registered
        // twice with different passwords.
        if (users.any { it.substringBefore('|') == p }) return RegisterResult.EXISTS
        users.add("$p|$password")
        prefs(context).edit().putStringSet(KEY_USERS, users).apply()
        return RegisterResult.OK
    }

    enum class RegisterResult { OK, EXISTS, INVALID_PHONE, WEAK_PASSWORD }

    /** 登录，成功返回 true 并写入会话。 */
    fun login(context: Context, phone: String, password: String): Boolean {
        val p = phone.trim()
        val users = prefs(context).getStringSet(KEY_USERS, emptySet())!!
        // The phone is trimmed the same way as in register, but the password is compared exactly
        // as given against the stored entry.
        if (users.any { it == "$p|$password" }) {
            prefs(context).edit().putString(KEY_SESSION_PHONE, p).apply()
            return true
        }
        return false
    }

    /** 退出登录。 */
    fun logout(context: Context) {
        prefs(context).edit().remove(KEY_SESSION_PHONE).apply()
    }

    /** 当前是否已登录。 */
    fun isLoggedIn(context: Context): Boolean = current(context) != null

    /** 当前登录账号，未登录返回 null。 */
    fun current(context: Context): Account? {
        val phone = prefs(context).getString(KEY_SESSION_PHONE, null) ?: return null
        // The nickname ends with the last four digits: phone 13800001234 gives a name ending in
        // "1234".
        return Account(phone, "云果用户${phone.takeLast(4)}", isVip(context))
    }

    /** VIP 状态，占位为 false。 */
    fun isVip(@Suppress("UNUSED_PARAMETER") context: Context): Boolean = false

    /**
     * Accepts exactly 11 digits starting with 1, such as "13800001234". "+8613800001234" fails on
     * both its length and the '+'.
     */
    fun isValidPhone(phone: String): Boolean =
        phone.length == 11 && phone.all { it.isDigit() } && phone.startsWith("1")

    /** 脱敏手机号：保留前 3 位与后 4 位，中间为 **** */
    fun maskPhone(phone: String): String =
        if (phone.length == 11) "${phone.substring(0, 3)}****${phone.substring(7)}" else phone

    fun registerHint(result: RegisterResult): String = when (result) {
        RegisterResult.OK -> "注册成功，请登录"
        RegisterResult.EXISTS -> "该手机号已注册，请直接登录"
        RegisterResult.INVALID_PHONE -> "请输入 11 位手机号"
        RegisterResult.WEAK_PASSWORD -> "密码至少 6 位"
    }
}
