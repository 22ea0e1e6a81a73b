/*
 * Shows the user's membership state, sends them to an external store page to buy, and redeems card
 * codes against the server. On each resume it first draws the screen from data stored in
 * UserSession, then fetches fresh user info on a background thread and draws again on the UI
 * thread. Redeeming sends the code on a worker thread and saves the returned info to the session.
 * On success it closes the dialog and shows a success dialog; on failure it leaves the dialog open
 * for a retry. The flags redeeming and refreshingMember keep each network path to one request at a
 * time, and server error code 1004 logs the user out in both paths.
 */
package com.galrenia.vr.ui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.galrenia.vr.R
import com.galrenia.vr.account.ServerApi
import com.galrenia.vr.account.UserSession
import com.galrenia.vr.databinding.ActivityVipBinding
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.math.ceil

class VipActivity : BaseActivity() {

    companion object {
        /**
         * Opened by openShopInBrowser, and shown in the fallback toast when no app can open it.
         */
        private const val SHOP_URL = "https://shop.example/store/vip"
    }

    private lateinit var binding: ActivityVipBinding
    /**
     * Guards performRedeem against a second request. It is set on the UI thread and cleared in the
     * worker thread's finally block.
     */
    private var redeeming = false
    /**
     * Cleared only inside the UI-thread post, so another onResume cannot start an overlapping
     * refresh until the previous result has been drawn.
     */
    private var refreshingMember = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityVipBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // 返回按钮
        binding.btnBack.setOnClickListener { finish() }

        // 购买按钮（跳转外部浏览器提示）—— 三个按钮都走同一逻辑
        val buyListener = View.OnClickListener { onBuyClicked() }
        // All three buttons share one listener, so the chosen plan is not passed on and each shows
        // the same store dialog.
        binding.btnBuyDay.setOnClickListener(buyListener)
        binding.btnBuyMonth.setOnClickListener(buyListener)
        binding.btnBuyForever.setOnClickListener(buyListener)

        // 登录按钮
        binding.btnVipLogin.setOnClickListener {
            startActivity(Intent(this, LoginActivity::class.java))
        }

        // 卡密兑换入口
        binding.btnRedeemCard.setOnClickListener { onRedeemClicked() }
    }

    override fun onResume() {
        super.onResume()
        // Drawing the cached state first fills the screen at once, before the network refresh
        // finishes. Because this runs on every resume, returning from LoginActivity picks up the
        // new session.
        renderMemberInfo()
        refreshMemberInfoFromServer()
    }

    /**
     * Reads only UserSession and makes no network call. It is called on resume, after a refresh,
     * and after a redeem attempt.
     */
    private fun renderMemberInfo() {
        if (!UserSession.isLoggedIn(this)) {
            binding.tvLoginStatus.text = getString(R.string.vip_status_guest_demo)
            binding.btnVipLogin.visibility = View.VISIBLE
            binding.tvMemberType.text = getString(R.string.common_not_logged_in)
            binding.tvMemberExpire.text = getString(R.string.vip_member_guest_hint)
            updateBuyButtons(null, loggedIn = false)
            return
        }

        binding.tvLoginStatus.text =
            getString(R.string.vip_status_logged_in_fmt, UserSession.maskPhone(UserSession.phone(this)))
        binding.btnVipLogin.visibility = View.GONE

        val type = UserSession.vipType(this)
        val isActive = UserSession.isVipActive(this)
        // Branch order matters. FOREVER wins whatever the active flag says. An inactive type other
        // than "NONE" shows the expired format; for example, "MONTH" while inactive gives the
        // expired text wrapped around the month label. A null type also reaches that branch, with
        // the "none" label inside.
        binding.tvMemberType.text = when {
            type == "FOREVER" -> getString(R.string.vip_member_forever)
            isActive -> localizedVipTypeLabel(type)
            type != "NONE" -> getString(R.string.vip_member_expired_fmt, localizedVipTypeLabel(type))
            else -> getString(R.string.vip_member_none)
        }
        binding.tvMemberExpire.text = formatMemberExpire(
            type = type,
            expireAt = UserSession.vipExpireAt(this),
            active = isActive
        )
        updateBuyButtons(type, loggedIn = true)
    }

    private fun localizedVipTypeLabel(type: String?): String {
        return when (type) {
            "DAY" -> getString(R.string.vip_type_day)
            "MONTH" -> getString(R.string.vip_type_month)
            "FOREVER" -> getString(R.string.vip_member_forever)
            else -> getString(R.string.vip_member_none)
        }
    }

    private fun refreshMemberInfoFromServer() {
        // Without a token it returns before setting the flag, so guests never start a request.
        val token = UserSession.token(this) ?: return
        if (refreshingMember) return
        refreshingMember = true
        Thread {
            var banMessage: String? = null
            try {
                // On success, the fresh info replaces the session data that renderMemberInfo
                // reads.
                UserSession.saveUserInfo(this, ServerApi.me(token))
            } catch (e: Exception) {
                // The ban check runs first. Code 1004 is treated as an expired login. Any other
                // failure leaves the session as it was and shows no message.
                if (UserSession.handleBannedIfNeeded(this, e)) {
                    banMessage = getString(R.string.settings_banned)
                } else if (e is ServerApi.ApiException && e.code == 1004) {
                    UserSession.logout(this)
                    banMessage = getString(R.string.settings_login_expired)
                }
            } finally {
                // This runs on success and on failure alike, so the screen is redrawn from
                // whatever the session now holds.
                runOnUiThread {
                    refreshingMember = false
                    if (isFinishing || isDestroyed) return@runOnUiThread
                    renderMemberInfo()
                    banMessage?.let {
                        Toast.makeText(this, it, Toast.LENGTH_LONG).show()
                    }
                }
            }
        }.start()
    }

    /**
     * Picks the expiry text in this order: forever, no expiry value, an expiry that cannot be
     * parsed (shown raw), and then remaining days or expired.
     */
    private fun formatMemberExpire(type: String?, expireAt: String?, active: Boolean): String {
        if (type == "FOREVER") return getString(R.string.vip_forever_valid)
        if (expireAt.isNullOrBlank()) {
            return getString(if (active) R.string.vip_valid else R.string.vip_no_expire)
        }

        val expireDate = parseExpireDate(expireAt)
        if (expireDate == null) {
            return getString(R.string.vip_expire_fmt, expireAt)
        }

        val nowMs = System.currentTimeMillis()
        // Rounds partial days up. With 30 hours left, 1.25 becomes 2 days. One hour past expiry
        // gives ceil(-0.04), which is 0, so it takes the expired branch.
        val remainingDays = ceil((expireDate.time - nowMs) / (24.0 * 60.0 * 60.0 * 1000.0)).toInt()
        return if (remainingDays > 0) {
            getString(R.string.vip_expire_remain_fmt, expireAt, remainingDays)
        } else {
            getString(R.string.vip_expire_expired_fmt, expireAt)
        }
    }

    private fun parseExpireDate(expireAt: String): Date? {
        return try {
            // A new formatter on each call avoids sharing a SimpleDateFormat, which is not
            // thread-safe. The string is read as Shanghai time whatever the device's time zone.
            val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).apply {
                timeZone = TimeZone.getTimeZone("Asia/Shanghai")
            }
            format.parse(expireAt)
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Guests get null and false, which gives "buy now" with the buttons enabled. A forever member
     * gets all three buttons disabled and dimmed. An active member sees the renew label.
     */
    private fun updateBuyButtons(vipType: String?, loggedIn: Boolean) {
        val isForever = loggedIn && vipType == "FOREVER"
        val canRenew = loggedIn && !isForever && UserSession.isVipActive(this)
        val label = when {
            isForever -> getString(R.string.vip_btn_forever)
            canRenew -> getString(R.string.vip_btn_renew)
            else -> getString(R.string.common_buy_now)
        }
        val buttons = listOf(binding.btnBuyDay, binding.btnBuyMonth, binding.btnBuyForever)
        buttons.forEach { button ->
            button.text = label
            button.isEnabled = !isForever
            button.alpha = if (isForever) 0.5f else 1f
        }
    }

    private fun onBuyClicked() {
        // Showing a dialog on a finishing activity can fail because its window is gone, so this
        // returns early.
        if (isFinishing || isDestroyed) return
        AlertDialog.Builder(this)
            .setTitle(R.string.vip_purchase_title)
            .setMessage(R.string.vip_purchase_msg)
            .setNegativeButton(R.string.common_cancel, null)
            .setPositiveButton(R.string.vip_purchase_go) { _, _ ->
                openShopInBrowser()
            }
            .show()
    }

    private fun openShopInBrowser() {
        try {
            // The catch covers the case where no app can open the link, for example when no
            // browser is installed.
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(SHOP_URL)))
        } catch (_: Exception) {
            Toast.makeText(this, getString(R.string.vip_no_browser_fmt, SHOP_URL), Toast.LENGTH_LONG).show()
        }
    }

    private fun onRedeemClicked() {
        if (!UserSession.isLoggedIn(this)) {
            showLoginRequiredDialog()
            return
        }
        showRedeemDialog()
    }

    private fun showLoginRequiredDialog() {
        if (isFinishing || isDestroyed) return
        AlertDialog.Builder(this)
            .setTitle(R.string.vip_login_required_title)
            .setMessage(R.string.vip_login_required_msg)
            .setNegativeButton(R.string.common_cancel, null)
            .setPositiveButton(R.string.vip_go_login) { _, _ ->
                startActivity(Intent(this, LoginActivity::class.java))
            }
            .show()
    }

    private fun showRedeemDialog() {
        if (isFinishing || isDestroyed) return

        // The padding is converted from dp so that it looks the same across screen densities.
        val container = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(8), dp(20), dp(0))
        }
        val input = EditText(this).apply {
            hint = getString(R.string.vip_redeem_hint)
            setBackgroundResource(R.drawable.bg_card)
            setTextColor(getColor(R.color.text_primary))
            setHintTextColor(getColor(R.color.text_hint))
            textSize = 14f
            isSingleLine = true
            setPadding(dp(12), dp(10), dp(12), dp(10))
        }
        container.addView(
            input,
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        )

        val dialog = AlertDialog.Builder(this)
            .setTitle(R.string.vip_redeem)
            .setView(container)
            .setNegativeButton(R.string.common_cancel, null)
            .setPositiveButton(R.string.vip_redeem_action, null)
            .create()

        dialog.setOnShowListener {
            // getButton returns the button only once the dialog is shown, which is why the
            // listener is set in OnShowListener.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val code = input.text.toString().trim()
                if (code.isEmpty()) {
                    Toast.makeText(this, getString(R.string.vip_redeem_empty), Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
                performRedeem(dialog, code)
            }
        }
        dialog.show()
    }

    private fun performRedeem(dialog: AlertDialog, code: String) {
        if (redeeming) return

        val token = UserSession.token(this)
        // A missing or empty token is handled as an expired session: it logs out, closes the
        // dialog and redraws the screen as a guest.
        if (token.isNullOrEmpty()) {
            UserSession.logout(this)
            dialog.dismiss()
            renderMemberInfo()
            Toast.makeText(this, getString(R.string.settings_login_expired), Toast.LENGTH_LONG).show()
            return
        }

        redeeming = true
        // The button stays disabled during the request. It is enabled again only on a failure
        // while the user is still logged in.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = false
        Thread {
            var info: ServerApi.UserInfo? = null
            var toastMessage: String? = null
            try {
                val result = ServerApi.redeemCard(token, code)
                UserSession.saveUserInfo(this, result)
                info = result
            } catch (e: Exception) {
                // The ban check comes first, then code 1004 logs out. Any other error uses
                // ServerApi's friendlyMessage text.
                toastMessage = if (UserSession.handleBannedIfNeeded(this, e)) {
                    getString(R.string.settings_banned)
                } else if (e is ServerApi.ApiException && e.code == 1004) {
                    UserSession.logout(this)
                    getString(R.string.settings_login_expired)
                } else {
                    ServerApi.friendlyMessage(e)
                }
            } finally {
                // The flag is cleared before the UI post runs. Until then the disabled button is
                // what stops a repeat tap.
                redeeming = false
                runOnUiThread {
                    if (isFinishing || isDestroyed) return@runOnUiThread
                    // Copied into a val so the captured var can be used as non-null.
                    val redeemed = info
                    if (redeemed != null) {
                        dialog.dismiss()
                        renderMemberInfo()
                        showRedeemSuccessDialog(redeemed)
                    } else {
                        // 会话已失效时关闭弹窗并刷新界面，否则允许重试
                        if (!UserSession.isLoggedIn(this)) {
                            dialog.dismiss()
                            renderMemberInfo()
                        } else {
                            dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = true
                        }
                        toastMessage?.let {
                            Toast.makeText(this, it, Toast.LENGTH_LONG).show()
                        }
                    }
                }
            }
        }.start()
    }

    private fun showRedeemSuccessDialog(info: ServerApi.UserInfo) {
        // The fallback text covers a server reply with no expiry. For FOREVER, expireText is
        // computed but the message below does not use it.
        val expireText = when {
            info.vipType == "FOREVER" -> getString(R.string.vip_redeem_forever)
            !info.vipExpireAt.isNullOrBlank() -> info.vipExpireAt
            else -> getString(R.string.vip_redeem_latest_expire)
        }
        val message = if (info.vipType == "FOREVER") {
            getString(R.string.vip_redeem_success_forever)
        } else {
            getString(R.string.vip_redeem_success_fmt, expireText)
        }
        AlertDialog.Builder(this)
            .setTitle(R.string.vip_redeem_success_title)
            .setMessage(message)
            .setPositiveButton(R.string.common_got_it, null)
            .show()
    }

    private fun dp(value: Int): Int =
        (value * resources.displayMetrics.density + 0.5f).toInt()
}
