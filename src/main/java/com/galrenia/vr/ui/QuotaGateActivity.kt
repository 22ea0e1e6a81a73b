/*
 * Shows a prompt picked by the mode name in the launching intent: a login prompt or a membership
 * prompt. The activity closes at once if the mode is missing or unknown. The positive button opens
 * the login or membership screen, and cancelling or the negative button just finishes. In
 * membership mode a neutral invite button fetches invite info on a background thread, guarded by
 * inviteLoading, then replaces the prompt with an invite dialog offering copy and share. Both
 * dialogs share one window style.
 */
package com.galrenia.vr.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import com.galrenia.vr.R
import com.galrenia.vr.account.ServerApi
import com.galrenia.vr.account.UserSession
import com.galrenia.vr.util.QuotaGate

class QuotaGateActivity : BaseActivity() {
    companion object {
        /**
         * Intent extra holding a QuotaGate.Mode name; parseMode accepts only the LOGIN or VIP
         * names.
         */
        const val EXTRA_MODE = "extra_quota_gate_mode"
        private const val TAG = "QuotaGateActivity"
    }

    /**
     * Stays NONE until onCreate parses the intent; only LOGIN and VIP lead to a dialog.
     */
    private var gateMode: QuotaGate.Mode = QuotaGate.Mode.NONE
    private var gateDialog: AlertDialog? = null
    /**
     * True while an invite request is in flight; it is read and changed only on the UI thread, so
     * repeat taps are dropped.
     */
    private var inviteLoading = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        gateMode = parseMode(intent?.getStringExtra(EXTRA_MODE))
        // A missing extra or any name other than LOGIN or VIP ends here, so no dialog is shown.
        if (gateMode == QuotaGate.Mode.NONE) {
            Log.w(TAG, "未收到有效拦截模式，直接关闭")
            finish()
            return
        }
        showGateDialog()
    }

    /**
     * Matches enum names exactly: "VIP" gives VIP, but "vip" or null gives NONE.
     */
    private fun parseMode(raw: String?): QuotaGate.Mode = when (raw) {
        QuotaGate.Mode.LOGIN.name -> QuotaGate.Mode.LOGIN
        QuotaGate.Mode.VIP.name -> QuotaGate.Mode.VIP
        else -> QuotaGate.Mode.NONE
    }

    private fun showGateDialog() {
        val isLogin = gateMode == QuotaGate.Mode.LOGIN
        val titleRes = if (isLogin) R.string.quota_login_title else R.string.quota_vip_title
        val msgRes = if (isLogin) R.string.quota_login_msg else R.string.quota_vip_msg
        val actionRes = if (isLogin) R.string.quota_login_action else R.string.quota_vip_action
        // Cancelable, so back or an outside tap runs the cancel listener, which finishes like the
        // negative button.
        val builder = AlertDialog.Builder(this)
            .setTitle(titleRes)
            .setMessage(msgRes)
            .setCancelable(true)
            .setPositiveButton(actionRes) { dialog, _ ->
                dialog.dismiss()
                if (isLogin) {
                    Log.i(TAG, "额度拦截：去登录")
                    startActivity(Intent(this, LoginActivity::class.java))
                } else {
                    Log.i(TAG, "额度拦截：去开通会员")
                    startActivity(Intent(this, VipActivity::class.java))
                }
                // Finishing after startActivity removes the prompt, so coming back from login or
                // membership does not show it again.
                finish()
            }
            .setNegativeButton(R.string.quota_cancel) { dialog, _ ->
                dialog.dismiss()
                finish()
            }
            .setOnCancelListener { finish() }
        // 会员拦截时追加邀请按钮
        if (!isLogin) {
            // A null listener here, with the real one attached after show, keeps the default click
            // handling from closing the prompt while the invite loads.
            builder.setNeutralButton(R.string.invite_quota_cta, null)
        }
        val dialog = builder.create()
        styleGateDialog(dialog)
        // Button lookups come after show, when the dialog's buttons exist.
        dialog.show()
        // Kept so onDestroy can close the prompt.
        gateDialog = dialog
        if (!isLogin) {
            dialog.getButton(DialogInterface.BUTTON_NEUTRAL)?.apply {
                setTextColor(ContextCompat.getColor(this@QuotaGateActivity, R.color.accent_blue))
                isAllCaps = false
                setOnClickListener { requestInviteAndShow(dialog, this) }
            }
        }
    }

    /** 点击邀请按钮：在后台请求 [ServerApi.getInviteInfo]，成功后展示邀请弹窗。 */
    private fun requestInviteAndShow(gateDialog: AlertDialog, neutralButton: Button) {
        // Ignores taps while an earlier request is still running.
        if (inviteLoading) return
        val token = UserSession.token(this)
        // Without a token no request is made; only a toast appears and the button stays usable.
        if (token.isNullOrEmpty()) {
            android.widget.Toast.makeText(
                this, getString(R.string.settings_login_expired), android.widget.Toast.LENGTH_SHORT
            ).show()
            return
        }
        inviteLoading = true
        // The button is disabled and relabelled until the request succeeds or fails.
        neutralButton.isEnabled = false
        neutralButton.text = getString(R.string.invite_loading)
        @Suppress("TooGenericExceptionCaught")
        Thread {
            try {
                val info = ServerApi.getInviteInfo(token)
                runOnUiThread {
                    // If the activity finished while the request ran, the result is dropped.
                    if (isFinishing || isDestroyed) return@runOnUiThread
                    inviteLoading = false
                    // Dismissing does not fire the cancel listener, so the page stays open; the
                    // invite dialog's dismiss listener finishes it later.
                    if (gateDialog.isShowing) gateDialog.dismiss()
                    showInviteDialog(info)
                }
            } catch (e: Exception) {
                // The error text is built here, before switching back to the UI thread.
                val msg = ServerApi.friendlyMessage(e)
                runOnUiThread {
                    if (isFinishing || isDestroyed) return@runOnUiThread
                    inviteLoading = false
                    // Restores the button's state and label so the user can try again.
                    neutralButton.isEnabled = true
                    neutralButton.text = getString(R.string.invite_quota_cta)
                    android.widget.Toast.makeText(this, msg, android.widget.Toast.LENGTH_SHORT).show()
                }
            }
        }.start()
    }

    /** 展示邀请信息（链接、复制、分享）；关闭后结束当前页面。 */
    private fun showInviteDialog(info: ServerApi.InviteInfo) {
        if (isFinishing || isDestroyed) return
        // A reward of zero or less is shown as one day, e.g. rewardDays 0 gives days 1.
        val days = if (info.rewardDays > 0) info.rewardDays else 1
        // Uses the code when the url is blank; if both are blank, the link line is left out.
        val link = info.url.ifBlank { info.code }
        val body = StringBuilder()
        body.append(getString(R.string.invite_dialog_msg_fmt, days))
        if (link.isNotBlank()) {
            body.append("\n\n").append(getString(R.string.invite_link_fmt, link))
        }
        if (info.code.isNotBlank()) {
            body.append("\n").append(getString(R.string.invite_code_fmt, info.code))
        }
        val builder = AlertDialog.Builder(this)
            .setTitle(R.string.invite_dialog_title)
            .setMessage(body.toString())
            .setPositiveButton(R.string.invite_copy, null)
            .setNeutralButton(R.string.invite_share, null)
            .setNegativeButton(R.string.invite_close, null)
        val dialog = builder.create()
        styleGateDialog(dialog)
        // Copy, share, close and back all dismiss this dialog, so each path ends the page.
        dialog.setOnDismissListener { finish() } // 邀请弹窗关闭后结束当前页面
        dialog.show()
        // Replacing the listener after show lets the copy run before the dismiss.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE)?.setOnClickListener {
            copyInviteLink(link)
            dialog.dismiss()
        }
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL)?.apply {
            setTextColor(ContextCompat.getColor(this@QuotaGateActivity, R.color.accent_blue))
            setOnClickListener {
                // The chooser is started before the dismiss finishes this activity.
                shareInviteLink(info, link)
                dialog.dismiss()
            }
        }
    }

    private fun copyInviteLink(link: String) {
        try {
            // Any exception from the clipboard service shows the failure toast.
            val cm = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            cm.setPrimaryClip(ClipData.newPlainText("invite_link", link))
            android.widget.Toast.makeText(
                this, getString(R.string.invite_copied), android.widget.Toast.LENGTH_SHORT
            ).show()
        } catch (_: Exception) {
            android.widget.Toast.makeText(
                this, getString(R.string.invite_copy_failed), android.widget.Toast.LENGTH_SHORT
            ).show()
        }
    }

    private fun shareInviteLink(info: ServerApi.InviteInfo, link: String) {
        // The format takes the code first, then the link.
        val text = getString(R.string.invite_share_text_fmt, info.code, link)
        try {
            val send = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_TEXT, text)
            }
            // If starting the chooser throws, a failure toast is shown instead.
            startActivity(Intent.createChooser(send, getString(R.string.invite_share_title)))
        } catch (_: Exception) {
            android.widget.Toast.makeText(
                this, getString(R.string.invite_share_failed), android.widget.Toast.LENGTH_SHORT
            ).show()
        }
    }

    private fun styleGateDialog(dialog: AlertDialog) {
        dialog.window?.let {
            it.setBackgroundDrawableResource(R.drawable.bg_card)
            it.setDimAmount(0.66f)
            // Ten density-independent pixels, e.g. density 2.0 gives 20 px of padding.
            val pad = (10 * resources.displayMetrics.density).toInt()
            it.decorView.setPadding(pad, pad, pad, pad)
        }
        // Colors are set on show because the buttons only exist then; the neutral button is
        // colored by the callers.
        dialog.setOnShowListener {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                ?.setTextColor(ContextCompat.getColor(this, R.color.accent_blue))
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE)
                ?.setTextColor(ContextCompat.getColor(this, R.color.text_muted))
        }
    }

    override fun onDestroy() {
        // Closes the prompt window before the activity goes away.
        gateDialog?.dismiss()
        gateDialog = null
        super.onDestroy()
    }
}
