/*
 * Drives a login and registration screen that checks phone and password input locally, calls
 * ServerApi on a plain background thread and stores the result in UserSession. Taps and keyboard
 * Done actions pass through doLogin or doRegister into submitAuth. submitAuth saves the auth
 * result, then tries to fetch the user profile to detect a ban or a pending account deletion
 * before closing the page. The submitting flag is set only through setLoading and is checked by
 * the navigation, tab, forgot-password and submit paths, so they are ignored while a request runs.
 * Worker threads post results back with runOnUiThread and skip UI updates once the activity is
 * finishing or destroyed.
 */
package com.galrenia.vr.ui

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.text.InputFilter
import android.text.InputType
import android.view.Gravity
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.view.isVisible
import com.galrenia.vr.R
import com.galrenia.vr.account.ServerApi
import com.galrenia.vr.account.UserSession
import com.galrenia.vr.databinding.ActivityLoginBinding

/**
 * 登录 / 注册页：登录、注册成功后将 token 写入 UserSession。
 */
class LoginActivity : BaseActivity() {

    /**
     * Assigned in onCreate before any listener is registered; every other method reads views
     * through it, so none of them may run before onCreate.
     */
    private lateinit var binding: ActivityLoginBinding

    /** 登录/注册请求进行中时禁用交互，避免重复提交 */
    private var submitting = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityLoginBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Caps the invite code at 16 characters and upper-cases it as typed; doRegister also trims
        // and upper-cases it, so pasted text reaches the server in the same form.
        binding.etRegisterInviteCode.filters = arrayOf(
            InputFilter.LengthFilter(16),
            InputFilter.AllCaps(),
        )

        // 顶部导航
        binding.btnBack.setOnClickListener { if (!submitting) finish() }

        // 登录 / 注册 Tab 切换
        binding.tabLogin.setOnClickListener { if (!submitting) switchTab(login = true) }
        // The register tab and the in-form go-register and go-login links share switchTab, so both
        // entry points produce the same visibility and styling.
        binding.tabRegister.setOnClickListener { if (!submitting) switchTab(login = false) }
        binding.btnGoRegister.setOnClickListener { if (!submitting) switchTab(login = false) }
        binding.btnGoLogin.setOnClickListener { if (!submitting) switchTab(login = true) }

        binding.btnForgotPassword.setOnClickListener {
            if (!submitting) showForgotPasswordDialog()
        }

        // No submitting check here because doLogin and doRegister return early themselves, and
        // setLoading also disables both buttons.
        binding.btnLogin.setOnClickListener { doLogin() }
        binding.btnRegister.setOnClickListener { doRegister() }

        binding.tvAgreementLink.setOnClickListener { openLegalPage(LEGAL_AGREEMENT_PATH) }
        binding.tvPrivacyLink.setOnClickListener { openLegalPage(LEGAL_PRIVACY_PATH) }

        // 键盘回车直接提交
        binding.etLoginPassword.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) { doLogin(); true } else false
        }
        // Pressing Done on either the confirm field or the invite-code field submits registration,
        // whichever of the two is focused.
        binding.etRegisterConfirm.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) { doRegister(); true } else false
        }
        binding.etRegisterInviteCode.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) { doRegister(); true } else false
        }

        // Each onCreate, including one after recreation, shows the login tab first.
        switchTab(login = true)
    }

    /** 切换登录/注册视图 */
    private fun switchTab(login: Boolean) {
        // Exactly one of the two forms is visible at a time, and the two tabs are always styled as
        // opposites.
        binding.layoutLogin.isVisible = login
        binding.layoutRegister.isVisible = !login
        styleTab(binding.tabLogin, login)
        styleTab(binding.tabRegister, !login)
    }

    /** Tab 样式：选中为蓝字加粗 + 深蓝底色，未选中为灰字 + 深色底 */
    private fun styleTab(tab: TextView, selected: Boolean) {
        tab.setTextColor(getColor(if (selected) R.color.accent_blue else R.color.text_secondary))
        tab.setTypeface(null, if (selected) Typeface.BOLD else Typeface.NORMAL)
        // Only the background tint changes, so the tab keeps its drawable shape and just switches
        // color.
        tab.backgroundTintList = ColorStateList.valueOf(
            getColor(if (selected) R.color.accent_blue_dark else R.color.bg_card_pressed)
        )
    }

    /** 执行登录 */
    private fun doLogin() {
        // This repeats the button's disabled state because the keyboard Done action can call in
        // while a request is running.
        if (submitting) return
        val phone = binding.etLoginPhone.text.toString().trim()
        // The password is not trimmed, so spaces count toward the 6..20 length and are sent as
        // typed; for example, "abc12 " is 6 characters and passes.
        val password = binding.etLoginPassword.text.toString()

        if (!isValidPhone(phone)) { toast(getString(R.string.login_invalid_phone)); return }
        if (password.length !in 6..20) { toast(getString(R.string.login_pwd_length)); return }
        submitAuth(register = false, phone = phone, password = password)
    }

    /** 执行注册（含本地二次校验） */
    private fun doRegister() {
        if (submitting) return
        val phone = binding.etRegisterPhone.text.toString().trim()
        val password = binding.etRegisterPassword.text.toString()
        val confirm = binding.etRegisterConfirm.text.toString()
        val inviteCode = binding.etRegisterInviteCode.text.toString().trim().uppercase()

        // Checks run in order and only the first failure is shown; a valid phone with a
        // 5-character password reports the length error even if confirm also differs and the
        // agreement box is unchecked.
        when {
            !isValidPhone(phone) -> { toast(getString(R.string.login_invalid_phone)); return }
            password.length !in 6..20 -> { toast(getString(R.string.login_pwd_length)); return }
            password != confirm -> { toast(getString(R.string.login_pwd_mismatch)); return }
            !binding.cbAgreeLegal.isChecked -> { toast(getString(R.string.legal_agree_required)); return }
        }
        // The invite code may be empty; it is forwarded unchanged to the register call.
        submitAuth(register = true, phone = phone, password = password, inviteCode = inviteCode)
    }

    /** 在后台线程调用登录/注册接口，成功后写会话并关闭页面 */
    private fun submitAuth(register: Boolean, phone: String, password: String, inviteCode: String = "") {
        // The keyboard is hidden and the buttons are disabled before the thread starts, so the
        // loading state appears at once.
        hideKeyboard()
        setLoading(loading = true, register = register)
        // The thread is not tied to the lifecycle and holds the activity, so its results are
        // applied only if the activity is still alive when they arrive.
        Thread {
            try {
                val auth = if (register) {
                    // Only registration sends the device id and the invite code; login sends just
                    // the phone and password.
                    ServerApi.register(phone, password, UserSession.deviceId(this), inviteCode)
                } else {
                    ServerApi.login(phone, password)
                }
                // The session is saved before the profile fetch, so the login stands if me() fails
                // for any reason other than a detected ban.
                UserSession.saveLogin(this, auth)
                // 顺带拉一次用户信息（失败不阻断登录，仅检查是否被封号）
                var freshInfo: ServerApi.UserInfo? = null
                var banned = false
                try {
                    val info = ServerApi.me(auth.token)
                    freshInfo = info
                    UserSession.saveUserInfo(this, info)
                } catch (e: Exception) {
                    // A failed me() call is only checked for a ban here: a banned user is told so
                    // (the session is already cleared). Otherwise freshInfo stays null and the
                    // normal success path runs.
                    banned = UserSession.handleBannedIfNeeded(this, e)
                }
                runOnUiThread {
                    if (isFinishing || isDestroyed) return@runOnUiThread
                    setLoading(loading = false, register = register)
                    // Precedence is the ban message first, then the pending-deletion dialog, then
                    // the success toast; only the success branch closes the page here.
                    if (banned) {
                        toast(getString(R.string.settings_banned))
                    } else if (freshInfo?.pendingDeletion == true) {
                        showPendingDeletionDialog(freshInfo)
                    } else {
                        // A non-blank invite code selects the format string with the code
                        // inserted; for example, invite "AB12" yields the invite success message
                        // containing AB12.
                        val msg = if (register && inviteCode.isNotBlank()) {
                            getString(R.string.login_register_success_invite_fmt, inviteCode)
                        } else {
                            getString(if (register) R.string.login_register_success else R.string.login_success)
                        }
                        toast(msg)
                        finish()
                    }
                }
            } catch (e: Exception) {
                // The ban check runs on the worker thread before posting, so the message is
                // decided once; any other exception is turned into text by
                // ServerApi.friendlyMessage.
                val msg = if (UserSession.handleBannedIfNeeded(this, e)) getString(R.string.settings_banned) else ServerApi.friendlyMessage(e)
                runOnUiThread {
                    if (isFinishing || isDestroyed) return@runOnUiThread
                    setLoading(loading = false, register = register)
                    toast(msg)
                }
            }
        }.start()
    }

    private fun showPendingDeletionDialog(info: ServerApi.UserInfo) {
        if (isFinishing || isDestroyed) return
        // A null or blank deleteEffectiveAt falls back to the unknown string, so the message
        // format always receives a value.
        val effectiveAt = info.deleteEffectiveAt?.takeIf { it.isNotBlank() }
            ?: getString(R.string.account_delete_effective_unknown)
        // The dialog can't be dismissed without a choice: continue-waiting logs out and leaves the
        // page open, while cancel-delete goes to the server.
        AlertDialog.Builder(this)
            .setTitle(R.string.login_pending_delete_title)
            .setMessage(getString(R.string.login_pending_delete_msg_fmt, effectiveAt))
            .setNegativeButton(R.string.login_continue_wait) { _, _ ->
                UserSession.logout(this)
                toast(getString(R.string.login_continue_wait_toast))
            }
            .setPositiveButton(R.string.login_cancel_delete) { _, _ ->
                cancelAccountDeletion(info)
            }
            .setCancelable(false)
            .show()
    }

    private fun cancelAccountDeletion(oldInfo: ServerApi.UserInfo) {
        // The token is read back from UserSession, so this relies on saveLogin having stored it
        // during submitAuth.
        val token = UserSession.token(this)
        if (token.isNullOrEmpty()) {
            UserSession.logout(this)
            toast(getString(R.string.settings_login_expired))
            return
        }
        // Passing register=false makes the login button show the submitting text during
        // cancellation.
        setLoading(loading = true, register = false)
        Thread {
            try {
                ServerApi.cancelAccountDelete(token)
                // If the profile refresh fails after the cancel succeeded, the old info is copied
                // with deletion cleared, so the saved profile still reflects the cancellation.
                val newInfo = try {
                    ServerApi.me(token)
                } catch (e: Exception) {
                    oldInfo.copy(pendingDeletion = false, deleteEffectiveAt = null)
                }
                UserSession.saveUserInfo(this, newInfo)
                runOnUiThread {
                    if (isFinishing || isDestroyed) return@runOnUiThread
                    setLoading(loading = false, register = false)
                    toast(getString(R.string.login_cancel_delete_success))
                    finish()
                }
            } catch (e: Exception) {
                val banned = UserSession.handleBannedIfNeeded(this, e)
                // An ApiException with code 1004 is handled with logout and the login-expired
                // message; any other non-ban failure leaves the session in place.
                val expired = e is ServerApi.ApiException && e.code == 1004
                if (expired) UserSession.logout(this)
                // A ban takes precedence over expiry when the message is chosen.
                val msg = when {
                    banned -> getString(R.string.settings_banned)
                    expired -> getString(R.string.settings_login_expired)
                    else -> ServerApi.friendlyMessage(e)
                }
                runOnUiThread {
                    if (isFinishing || isDestroyed) return@runOnUiThread
                    setLoading(loading = false, register = false)
                    toast(msg)
                }
            }
        }.start()
    }

    /** 用系统浏览器打开协议/隐私政策，失败时 Toast 提示 */
    private fun openLegalPage(path: String) {
        try {
            // The path is appended directly to a fixed base, so the path constants must begin with
            // a slash; any exception, such as no app handling the view intent, becomes a toast.
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example$path")))
        } catch (e: Exception) {
            toast(getString(R.string.consent_open_failed))
        }
    }

    /** 大陆手机号校验 */
    private fun isValidPhone(phone: String): Boolean =
        phone.length == 11 && Regex("^1[3-9]\\d{9}$").matches(phone)

    /** 控制提交按钮状态与文案；loading 期间禁用，避免重复提交 */
    private fun setLoading(loading: Boolean, register: Boolean) {
        // This is the only place that sets submitting; every request path calls it with true
        // before its work and with false in its UI-thread result unless the activity is already
        // closing.
        submitting = loading
        binding.btnLogin.isEnabled = !loading
        binding.btnRegister.isEnabled = !loading
        // Only the button for the running operation shows progress text; the other keeps its label
        // but is still disabled and dimmed to 0.6 alpha.
        binding.btnLogin.text = if (loading && !register) getString(R.string.login_submitting) else getString(R.string.common_login)
        binding.btnRegister.text = if (loading && register) getString(R.string.login_registering) else getString(R.string.common_register)
        binding.btnLogin.alpha = if (loading) 0.6f else 1f
        binding.btnRegister.alpha = if (loading) 0.6f else 1f
    }

    /** 弹出忘记密码对话框：用手机号发起重置申请 */
    private fun showForgotPasswordDialog() {
        // 预填登录页已输入的手机号，降低重复输入
        val prefillPhone = binding.etLoginPhone.text.toString().trim()

        // The activity is kept in a local because inside the apply blocks below, this refers to
        // the view being built.
        val context = this
        val etPhone = EditText(context).apply {
            hint = getString(R.string.login_forgot_phone_hint)
            inputType = InputType.TYPE_CLASS_PHONE
            // The 11-character limit matches isValidPhone's length check; setSelection places the
            // cursor after the prefilled number.
            filters = arrayOf(InputFilter.LengthFilter(11))
            setText(prefillPhone)
            setSelection(prefillPhone.length)
            isSingleLine = true
            gravity = Gravity.CENTER_VERTICAL
            setTextColor(getColor(R.color.text_primary))
            setHintTextColor(getColor(R.color.text_hint))
            textSize = 14f
            setBackgroundResource(R.drawable.bg_input)
            // Only horizontal padding is set; vertical centering comes from the gravity inside the
            // fixed 50dp height given below.
            setPadding(dp(14), 0, dp(14), 0)
        }

        val container = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(4), dp(20), 0)
            val hintView = TextView(context).apply {
                text = getString(R.string.login_forgot_msg)
                setTextColor(getColor(R.color.text_muted))
                textSize = 13f
                setLineSpacing(dp(2).toFloat(), 1f)
            }
            addView(
                hintView,
                LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT),
            )
            addView(
                etPhone,
                LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(50)).apply {
                    topMargin = dp(12)
                },
            )
        }

        // 按钮监听先置 null，弹窗 show 之后再接管“提交”按钮，避免按下后自动关闭
        val dialog = AlertDialog.Builder(context)
            .setTitle(R.string.login_forgot_title)
            .setView(container)
            .setNegativeButton(R.string.common_cancel, null)
            .setPositiveButton(R.string.login_forgot_go, null)
            .create()

        // The positive button exists only after show, so the real click handler is attached here;
        // this replaces the dialog's default dismiss-on-click.
        dialog.setOnShowListener {
            val positive = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            // This flag is local to each shown dialog and separate from the activity's submitting
            // field, so a reset request does not touch the main buttons.
            var submitting = false
            positive.setOnClickListener {
                if (submitting) return@setOnClickListener
                val phone = etPhone.text.toString().trim()
                if (!isValidPhone(phone)) {
                    toast(getString(R.string.login_forgot_invalid_phone))
                    return@setOnClickListener
                }
                submitting = true
                positive.isEnabled = false
                positive.text = getString(R.string.login_forgot_submitting)
                hideKeyboard()

                // On success the dialog is dismissed and a confirmation dialog opens; on failure
                // the button gets back its original label and state, and the dialog stays open for
                // another try.
                Thread {
                    try {
                        ServerApi.requestPasswordReset(phone)
                        runOnUiThread {
                            if (isFinishing || isDestroyed) return@runOnUiThread
                            submitting = false
                            if (dialog.isShowing) dialog.dismiss()
                            showForgotAppliedDialog()
                        }
                    } catch (e: Exception) {
                        val msg = ServerApi.friendlyMessage(e)
                        runOnUiThread {
                            if (isFinishing || isDestroyed) return@runOnUiThread
                            submitting = false
                            positive.isEnabled = true
                            positive.text = getString(R.string.login_forgot_go)
                            toast(msg)
                        }
                    }
                }.start()
            }
        }
        dialog.show()
        // Focus is requested after show so the phone field is focused when the dialog appears.
        etPhone.requestFocus()
    }

    /** 弹出“申请已提交”对话框 */
    private fun showForgotAppliedDialog() {
        // Returns early when the activity is finishing or destroyed, so no dialog is built for a
        // closing screen.
        if (isFinishing || isDestroyed) return
        AlertDialog.Builder(this)
            .setTitle(R.string.login_forgot_success_title)
            .setMessage(R.string.login_forgot_success_msg)
            .setPositiveButton(R.string.common_confirm, null)
            .show()
    }

    /**
     * Converts dp to pixels, rounding to nearest; for example, 14dp at density 2.75 gives 38.5 +
     * 0.5 = 39 px.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density + 0.5f).toInt()

    private fun toast(msg: CharSequence) = Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()

    /**
     * Does nothing when no view has focus, and any exception from the input method service is
     * swallowed.
     */
    private fun hideKeyboard() {
        try {
            val view = currentFocus ?: return
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(view.windowToken, 0)
        } catch (_: Exception) {
        }
    }

    companion object {
        /**
         * These paths are appended to the fixed base address in openLegalPage.
         */
        private const val LEGAL_AGREEMENT_PATH = "/agreement"
        private const val LEGAL_PRIVACY_PATH = "/privacy"
    }
}
