/*
 * Decides before playback starts whether to block it and which prompt to show, based on login and
 * VIP state from UserSession and the quota flags from PlayQuotaLocal. mode picks the result.
 * startPlayerOrPrompt either launches the player intent or opens QuotaGateActivity with that mode.
 */
package com.galrenia.vr.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.Log
import com.galrenia.vr.account.PlayQuotaLocal
import com.galrenia.vr.account.UserSession
import com.galrenia.vr.ui.QuotaGateActivity

/**
 * 播放免费额度检查：
 *  - 未登录访客：达到访客免费额度（[PlayQuotaLocal.isGuestLimitReached]）→ 走登录引导。
 *  - 已登录非 VIP：命中服务端限额（[PlayQuotaLocal.isServerLimitReached]）→ 走 VIP 购买引导。
 *  - VIP 有效：不拦截，正常播放。
 */
object QuotaGate {

    private const val TAG = "QuotaGate"

    enum class Mode { NONE, LOGIN, VIP }

    fun mode(context: Context): Mode {
        if (!UserSession.isLoggedIn(context)) {
            return if (PlayQuotaLocal.isGuestLimitReached(context)) Mode.LOGIN else Mode.NONE
        }
        // VIP is checked before the server limit, so an active VIP is never blocked even when the
        // limit flag is set.
        if (UserSession.isVipActive(context)) return Mode.NONE
        return if (PlayQuotaLocal.isServerLimitReached(context)) Mode.VIP else Mode.NONE
    }

    /**
     * 统一拦截启动播放器前的配额检查：
     * - 未耗尽限额：直接 startActivity 放行，返回 true。
     * - 访客额度用完：拉起登录引导页，返回 false。
     * - 已登录命中限额：拉起 VIP 购买引导页，返回 false。
     */
    fun startPlayerOrPrompt(activity: Activity, intent: Intent): Boolean {
        val current = mode(activity)
        if (current != Mode.NONE) {
            Log.i(TAG, "额度已用完（mode=$current），拦截启动播放器")
            start(activity, current)
            return false
        }
        // Unlike start, this launch has no try/catch, so an exception from startActivity reaches
        // the caller.
        activity.startActivity(intent)
        return true
    }

    fun start(activity: Activity, mode: Mode) {
        // NONE means nothing to show, so no gate screen is opened.
        if (mode == Mode.NONE) return
        try {
            // The gate screen receives the mode as its enum name under "extra_quota_gate_mode"; a
            // launch failure is only logged.
            activity.startActivity(
                Intent(activity, QuotaGateActivity::class.java)
                    .putExtra("extra_quota_gate_mode", mode.name)
            )
        } catch (e: Exception) {
            Log.w(TAG, "启动额度拦截页失败：${e.message}")
        }
    }
}
