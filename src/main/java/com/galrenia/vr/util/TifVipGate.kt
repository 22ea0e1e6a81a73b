/*
 * Gates TIFF opening on membership. interceptIfNeeded lets non-TIFF names and VIP users through,
 * and for everyone else shows a dialog whose positive button opens VipActivity. TIFF detection is
 * shared with the thumbnail cache through TiffThumbCache.isTiffFile.
 */
package com.galrenia.vr.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.appcompat.app.AlertDialog
import com.galrenia.vr.R
import com.galrenia.vr.account.UserSession
import com.galrenia.vr.ui.VipActivity

/**
 * TIFF 图片仅对有效 VIP 开放：非 VIP 打开 TIFF 时拦截并弹出「TIFF 仅限会员」提示，可去开通会员。
 */
object TifVipGate {

    /**
     * VIP status requires both a logged-in session and an active VIP state.
     */
    fun isVip(context: Context): Boolean =
        UserSession.isLoggedIn(context) && UserSession.isVipActive(context)

    fun isTiffName(name: String): Boolean = TiffThumbCache.isTiffFile(name)

    /** 非 VIP 打开 TIFF：弹出会员提示并返回 true（调用方不再打开）；否则返回 false。 */
    fun interceptIfNeeded(activity: Activity, name: String): Boolean {
        if (!isTiffName(name) || isVip(activity)) return false
        AlertDialog.Builder(activity)
            .setTitle(R.string.tiff_vip_title)
            .setMessage(R.string.tiff_vip_msg)
            .setPositiveButton(R.string.quota_vip_action) { _, _ ->
                activity.startActivity(Intent(activity, VipActivity::class.java))
            }
            .setNegativeButton(R.string.common_cancel, null)
            .show()
        return true
    }
}
