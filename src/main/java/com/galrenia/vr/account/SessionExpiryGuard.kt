/*
 * On an activity, checks whether the signed-in session has passed its maximum age. If it has, the
 * user is signed out and shown a non-cancelable dialog to log in again or continue as a guest. A
 * flag shared by all callers keeps repeated checks from stacking dialogs while one is open.
 */
package com.galrenia.vr.account

import android.app.Activity
import android.content.Intent
import androidx.appcompat.app.AlertDialog
import com.galrenia.vr.R
import com.galrenia.vr.ui.LoginActivity

/**
 * 客户端 session 过期校验：登录满 [UserSession.SESSION_MAX_AGE_MS] 后强制退出，引导重新登录。
 */
object SessionExpiryGuard {
    private var dialogShowing = false

    /** 若已过期返回 true 并展示提示框；未过期返回 false。 */
    fun check(activity: Activity): Boolean {
        // A finishing or destroyed activity cannot show a dialog, so the check reports not expired
        // there.
        if (activity.isFinishing || activity.isDestroyed) return false
        val ctx = activity
        if (!UserSession.isLoginExpired(ctx)) return false
        if (dialogShowing) return true

        // Logout runs before the dialog is shown, so the session is cleared whichever button the
        // user picks.
        UserSession.logout(ctx)
        dialogShowing = true
        val dialog = AlertDialog.Builder(ctx)
            .setTitle(R.string.session_expired_title)
            .setMessage(R.string.session_expired_message)
            .setCancelable(false)
            .setPositiveButton(R.string.session_relogin) { d, _ ->
                d.dismiss()
                if (!activity.isFinishing && !activity.isDestroyed) {
                    activity.startActivity(Intent(activity, LoginActivity::class.java))
                }
            }
            .setNegativeButton(R.string.session_continue_guest) { d, _ ->
                d.dismiss()
            }
            .create()
        // The flag is reset on every dismissal, whichever button caused it.
        dialog.setOnDismissListener { dialogShowing = false }
        dialog.show()
        return true
    }
}
