/*
 * Tracks daily viewing seconds in one preferences file. It holds a local counter for guests and a
 * cached copy of the signed-in user's used and limit values. Each part carries its own date stamp
 * as "yyyy-MM-dd" from the device clock, and a stamp that differs from today makes that part read
 * as a fresh day. Guest seconds are capped at GUEST_DAILY_LIMIT_SECONDS. The remaining and reached
 * checks are recomputed from the stored counters on every call.
 */
package com.galrenia.vr.account

import android.content.Context
import android.content.SharedPreferences
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 游客试看额度（本地）与登录用户额度缓存（服务端回写）。
 */
object PlayQuotaLocal {
    /** 游客每日试看上限（秒），5 分钟。 */
    const val GUEST_DAILY_LIMIT_SECONDS = 300
    /** 服务端未返回时的默认登录用户日额度（秒），30 分钟。 */
    const val DEFAULT_SERVER_DAILY_LIMIT_SECONDS = 1800

    private const val PREFS = "play_quota_local"
    private const val KEY_GUEST_USED = "guest_used_seconds"
    private const val KEY_GUEST_DATE = "guest_date"
    private const val KEY_SERVER_USED = "server_used_seconds"
    private const val KEY_SERVER_LIMIT = "server_limit_seconds"
    private const val KEY_SERVER_DATE = "server_date"

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Locale.US fixes the digits and format, so stored dates compare equal as strings whatever the
     * device language.
     */
    private fun today(): String =
        SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())

    fun guestUsedSeconds(context: Context): Int {
        val sp = prefs(context)
        val date = sp.getString(KEY_GUEST_DATE, null)
        // On the first read of a new day, or when no date exists yet, the guest counter is reset
        // to zero and stamped with today. Earlier days' usage therefore never carries over.
        if (date != today()) {
            sp.edit()
                .putString(KEY_GUEST_DATE, today())
                .putInt(KEY_GUEST_USED, 0)
                .apply()
            return 0
        }
        // Out-of-range stored values are clamped: 400 reads as 300, and -5 reads as 0.
        return sp.getInt(KEY_GUEST_USED, 0).coerceIn(0, GUEST_DAILY_LIMIT_SECONDS)
    }

    fun guestRemainingSeconds(context: Context): Int =
        (GUEST_DAILY_LIMIT_SECONDS - guestUsedSeconds(context)).coerceAtLeast(0)

    fun isGuestLimitReached(context: Context): Boolean =
        guestRemainingSeconds(context) <= 0

    fun addGuestUsedSeconds(context: Context, seconds: Int): Int {
        // Zero or negative amounts add nothing, but they still run the daily reset inside
        // guestUsedSeconds.
        if (seconds <= 0) return guestUsedSeconds(context)
        // Example: 250 used plus 80 gives 330, which is stored as 300, so guestRemainingSeconds
        // then returns 0.
        val used = (guestUsedSeconds(context) + seconds).coerceAtMost(GUEST_DAILY_LIMIT_SECONDS)
        prefs(context).edit()
            .putString(KEY_GUEST_DATE, today())
            .putInt(KEY_GUEST_USED, used)
            .apply()
        return used
    }

    fun saveServerQuota(context: Context, usedSeconds: Int, limitSeconds: Int) {
        // A zero or negative limit from the server is replaced by 1800 seconds before it is
        // stored.
        val limit = if (limitSeconds > 0) limitSeconds else DEFAULT_SERVER_DAILY_LIMIT_SECONDS
        prefs(context).edit()
            .putString(KEY_SERVER_DATE, today())
            .putInt(KEY_SERVER_USED, usedSeconds.coerceAtLeast(0))
            .putInt(KEY_SERVER_LIMIT, limit)
            .apply()
    }

    fun serverUsedSeconds(context: Context): Int {
        val sp = prefs(context)
        // A cache stamped with an earlier day reads as nothing used, and the cache is not
        // rewritten.
        if (sp.getString(KEY_SERVER_DATE, null) != today()) return 0
        return sp.getInt(KEY_SERVER_USED, 0).coerceAtLeast(0)
    }

    fun serverDailyLimitSeconds(context: Context): Int {
        val sp = prefs(context)
        val limit = if (sp.getString(KEY_SERVER_DATE, null) == today()) {
            sp.getInt(KEY_SERVER_LIMIT, DEFAULT_SERVER_DAILY_LIMIT_SECONDS)
        } else {
            DEFAULT_SERVER_DAILY_LIMIT_SECONDS
        }
        // Example: a stored limit of 0 from today still yields 1800, so the limit is always
        // positive.
        return limit.takeIf { it > 0 } ?: DEFAULT_SERVER_DAILY_LIMIT_SECONDS
    }

    fun isServerLimitReached(context: Context): Boolean =
        serverUsedSeconds(context) >= serverDailyLimitSeconds(context)
}
