package com.galrenia.vr.util

import android.app.Activity
import android.content.Context
import com.galrenia.vr.account.UserSession

/**
 * TIFF 图片仅对有效 VIP 开放：非 VIP 打开 TIFF 时拦截并弹出 VIP 开通引导（[QuotaGate.Mode.VIP]）。
 */
object TifVipGate {

    fun isVip(context: Context): Boolean =
        UserSession.isLoggedIn(context) && UserSession.isVipActive(context)

    fun isTiffName(name: String): Boolean = TiffThumbCache.isTiffFile(name)

    /** 非 VIP 打开 TIFF：弹出 VIP 引导并返回 true（调用方不再打开）；否则返回 false。 */
    fun interceptIfNeeded(activity: Activity, name: String): Boolean {
        if (!isTiffName(name) || isVip(activity)) return false
        QuotaGate.start(activity, QuotaGate.Mode.VIP)
        return true
    }
}
