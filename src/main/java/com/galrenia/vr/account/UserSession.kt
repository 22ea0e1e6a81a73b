/*
 * Holds the signed-in user's token, id, phone and login time in one private preferences file. The
 * same file also caches a server snapshot of membership, pending deletion and daily quota.
 * saveLogin starts a session and stamps the login time. saveUserInfo refreshes the snapshot and
 * mirrors the quota into PlayQuotaLocal, and logout clears every key. Being logged in only means a
 * non-empty token is stored, and isLoginExpired measures session age from the stored login time.
 * The getters fall back to fixed defaults when nothing has been saved.
 */
package com.galrenia.vr.account

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.provider.Settings
import android.util.Log

/**
 * 真实账号会话：保存登录 token、user_id、手机号及服务端同步的权益快照。
 *
 * 本类替代旧 [AccountStore] 占位逻辑。
 */
object UserSession {
    private const val TAG = "UserSession"
    private const val PREFS = "user_session"
    private const val KEY_TOKEN = "token"
    private const val KEY_USER_ID = "user_id"
    private const val KEY_PHONE = "phone"
    private const val KEY_STATUS = "status"
    private const val KEY_VIP_TYPE = "vip_type"
    private const val KEY_VIP_EXPIRE_AT = "vip_expire_at"
    private const val KEY_VIP_ACTIVE = "vip_active"
    private const val KEY_TODAY_USED = "today_used"
    private const val KEY_DAILY_LIMIT = "daily_limit"
    private const val KEY_PENDING_DELETION = "pending_deletion"
    private const val KEY_DELETE_EFFECTIVE_AT = "delete_effective_at"
    private const val KEY_LAST_REFRESH = "last_refresh"
    private const val KEY_LOGIN_AT = "login_at"

    /** 登录有效期：3 天（毫秒） */
    const val SESSION_MAX_AGE_MS = 3L * 24 * 60 * 60 * 1000

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** 是否已登录（存在有效 token） */
    fun isLoggedIn(context: Context): Boolean =
        !token(context).isNullOrEmpty()

    fun token(context: Context): String? =
        prefs(context).getString(KEY_TOKEN, null)

    fun phone(context: Context): String? =
        prefs(context).getString(KEY_PHONE, null)

    /** 写入 token 与基础用户信息。 */
    fun saveLogin(context: Context, auth: ServerApi.AuthData) {
        // Only the login fields are written here. The snapshot keys keep their existing values
        // until saveUserInfo runs.
        prefs(context).edit()
            .putString(KEY_TOKEN, auth.token)
            .putLong(KEY_USER_ID, auth.userId)
            .putString(KEY_PHONE, auth.phone)
            .putLong(KEY_LOGIN_AT, System.currentTimeMillis())
            .apply()
    }

    /** 刷新权益快照。 */
    fun saveUserInfo(context: Context, info: ServerApi.UserInfo) {
        prefs(context).edit()
            .putLong(KEY_USER_ID, info.userId)
            .putString(KEY_PHONE, info.phone)
            .putString(KEY_STATUS, info.status)
            .putString(KEY_VIP_TYPE, info.vipType)
            .putString(KEY_VIP_EXPIRE_AT, info.vipExpireAt ?: "")
            .putBoolean(KEY_VIP_ACTIVE, info.vipActive)
            .putInt(KEY_TODAY_USED, info.todayUsedSeconds)
            .putInt(KEY_DAILY_LIMIT, info.dailyLimitSeconds)
            .putBoolean(KEY_PENDING_DELETION, info.pendingDeletion)
            .putString(KEY_DELETE_EFFECTIVE_AT, info.deleteEffectiveAt ?: "")
            .putLong(KEY_LAST_REFRESH, System.currentTimeMillis())
            .apply()
        // The quota is also written to PlayQuotaLocal, which stamps it with today's date and
        // replaces a non-positive limit with its default.
        PlayQuotaLocal.saveServerQuota(context, info.todayUsedSeconds, info.dailyLimitSeconds)
    }

    /** 退出登录并清除全部会话数据。 */
    fun logout(context: Context) {
        // clear removes every key in this file, including the login time and the snapshot.
        // PlayQuotaLocal's cache lives in its own file and is not touched here.
        prefs(context).edit().clear().apply()
    }

    /** 登录 session 是否已满 3 天（需重新登录）。 */
    fun isLoginExpired(context: Context): Boolean {
        // A user who is not logged in is never reported as expired, so the expiry prompt does not
        // repeat after logout.
        if (!isLoggedIn(context)) return false
        val loginAt = prefs(context).getLong(KEY_LOGIN_AT, 0L)
        // Sessions stored without a login time start their clock now. Such a session expires three
        // days after the first check.
        if (loginAt <= 0L) {
            // 无登录时间：不立即踢下线，补写起始时间
            prefs(context).edit().putLong(KEY_LOGIN_AT, System.currentTimeMillis()).apply()
            return false
        }
        // Example: with a login at time t, a check at t + 259,200,000 ms returns true, and a check
        // one millisecond earlier returns false.
        return System.currentTimeMillis() - loginAt >= SESSION_MAX_AGE_MS
    }

    fun isVipActive(context: Context): Boolean =
        prefs(context).getBoolean(KEY_VIP_ACTIVE, false)

    fun vipType(context: Context): String =
        prefs(context).getString(KEY_VIP_TYPE, "NONE") ?: "NONE"

    fun vipExpireAt(context: Context): String? =
        prefs(context).getString(KEY_VIP_EXPIRE_AT, null).takeUnless { it.isNullOrBlank() }

    fun todayUsedSeconds(context: Context): Int =
        prefs(context).getInt(KEY_TODAY_USED, 0)

    /**
     * Before any snapshot has been saved, the limit reads as 1800 seconds.
     */
    fun dailyLimitSeconds(context: Context): Int =
        prefs(context).getInt(KEY_DAILY_LIMIT, PlayQuotaLocal.DEFAULT_SERVER_DAILY_LIMIT_SECONDS)

    fun pendingDeletion(context: Context): Boolean =
        prefs(context).getBoolean(KEY_PENDING_DELETION, false)

    fun deleteEffectiveAt(context: Context): String? =
        prefs(context).getString(KEY_DELETE_EFFECTIVE_AT, null).takeUnless { it.isNullOrBlank() }

    /** 会员类型中文名 */
    fun vipTypeLabel(type: String): String = when (type) {
        "DAY" -> "天卡会员"
        "MONTH" -> "月卡会员"
        "FOREVER" -> "永久会员"
        else -> "非会员"
    }

    /** 手机号脱敏 */
    fun maskPhone(phone: String?): String {
        if (phone.isNullOrEmpty()) return ""
        // Example: 13800001234 becomes 138****1234. Other lengths are returned unchanged, and null
        // or empty input gives "".
        return if (phone.length == 11) "${phone.substring(0, 3)}****${phone.substring(7)}" else phone
    }

    /**
     * 根据服务端错误处理封禁：若为 1005 则清除登录态并返回 true。
     * @return true 表示已处理封禁
     */
    fun handleBannedIfNeeded(context: Context, e: Throwable): Boolean {
        // Only an ApiException with code 1005 is handled. Any other error leaves the session as it
        // is and returns false.
        if (e is ServerApi.ApiException && e.code == 1005) {
            Log.w(TAG, "账号已被封禁，清除登录态")
            logout(context)
            return true
        }
        return false
    }

    /** 设备 ID（Android ID） */
    fun deviceId(context: Context): String =
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: "unknown"

    /** 设备描述 */
    fun deviceInfo(context: Context): String =
        "Android ${Build.VERSION.RELEASE} / 云果VR播放器 / 设备ID ${deviceId(context)}"
}
