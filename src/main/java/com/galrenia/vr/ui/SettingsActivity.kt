/*
 * Builds the settings screen and wires three groups of controls: the account, the player defaults
 * kept in VrSettings, and general actions such as language, update check, feedback, about and
 * share. Account views are drawn by bindAccount from UserSession and PlayQuotaLocal. Each onResume
 * redraws them and then asks the server for fresh user data on a single background thread. Server
 * calls go through runOnServer, which returns to the UI thread and drops its result once the
 * activity is finishing or destroyed. Every player control first writes its value to VrSettings
 * and then calls bindPlayerDefaults, so the widgets always show what was stored rather than what
 * was tapped.
 */
package com.galrenia.vr.ui

import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import com.galrenia.vr.GalreNiaApp
import com.galrenia.vr.R
import com.galrenia.vr.account.PlayQuotaLocal
import com.galrenia.vr.account.ServerApi
import com.galrenia.vr.account.UserSession
import com.galrenia.vr.databinding.ActivitySettingsBinding
import com.galrenia.vr.playback.PlayMode
import com.galrenia.vr.settings.VrSettings
import com.galrenia.vr.update.UpdateChecker
import com.galrenia.vr.update.UpdateDialog
import java.util.concurrent.Executors

/**
 * 设置页：账号、播放器默认值（VrSettings）、语言、检查更新、反馈、关于与分享。
 */
class SettingsActivity : BaseActivity() {

    private lateinit var binding: ActivitySettingsBinding
    /**
     * One worker thread runs every server request from this screen in order: the user refresh,
     * password change, account deletion and share link. It is shut down in onDestroy.
     */
    private val executor = Executors.newSingleThreadExecutor()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySettingsBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.btnBack.setOnClickListener { finish() }
        // The account views are not filled here. onResume runs right after onCreate and calls
        // bindAccount, so the account section is drawn there and is redrawn after returning from
        // LoginActivity.
        initAccount()
        initPlayerDefaults()
        initGeneral()
    }

    override fun onResume() {
        super.onResume()
        // Binds from the cached session first so the screen shows data at once. The refresh then
        // rebinds when the server reply arrives.
        bindAccount()
        refreshAccount()
    }

    override fun onDestroy() {
        // shutdownNow interrupts a running request and discards queued ones. Any callback that
        // still reaches runOnUiThread is ignored by its isFinishing/isDestroyed check.
        executor.shutdownNow()
        super.onDestroy()
    }

    // ---------------- 账号 ----------------

    private fun initAccount() {
        binding.btnLoginRegister.setOnClickListener {
            startActivity(Intent(this, LoginActivity::class.java))
        }
        binding.btnChangePassword.setOnClickListener { showChangePasswordDialog() }
        binding.btnLogout.setOnClickListener {
            UserSession.logout(this)
            // Redraws at once so the guest layout replaces the logged-in one before the toast.
            bindAccount()
            toast(getString(R.string.settings_logged_out))
        }
        binding.btnDeleteAccount.setOnClickListener { showDeleteAccountDialog() }
    }

    private fun bindAccount() {
        val loggedIn = UserSession.isLoggedIn(this)
        binding.layoutGuest.visibility = if (loggedIn) android.view.View.GONE else android.view.View.VISIBLE
        binding.layoutLoggedIn.visibility = if (loggedIn) android.view.View.VISIBLE else android.view.View.GONE
        // Guests read their remaining quota from PlayQuotaLocal. Logged-in users get the daily
        // limit minus today's usage, clamped at 0 so overuse never shows a negative time. For
        // example, a limit of 1800 s with 2000 s used gives 0.
        val remaining = if (!loggedIn) {
            PlayQuotaLocal.guestRemainingSeconds(this)
        } else {
            (UserSession.dailyLimitSeconds(this) - UserSession.todayUsedSeconds(this)).coerceAtLeast(0)
        }
        binding.tvRemainingTime.text = if (loggedIn && UserSession.isVipActive(this)) {
            getString(R.string.settings_remaining_unlimited)
        } else {
            // The seconds are split into minutes and leftover seconds for the format string, so
            // 754 s shows as 12 and 34. Active VIP users skip this and see the unlimited label.
            getString(R.string.settings_remaining_fmt, remaining / 60, remaining % 60)
        }
        // Phone, member type and expiry are only shown for a logged-in user. Guests stop here
        // after the quota line.
        if (!loggedIn) return
        binding.tvAccountPhone.text = UserSession.maskPhone(UserSession.phone(this))
        binding.tvMemberStatus.text = UserSession.vipTypeLabel(UserSession.vipType(this))
        // When there is no expiry date, the no-expiry label is shown instead of a formatted date.
        binding.tvMemberExpire.text = UserSession.vipExpireAt(this)
            ?.let { getString(R.string.settings_member_expire_fmt, it) }
            ?: getString(R.string.vip_no_expire)
    }

    /** 从服务器刷新会员信息；被封禁或登录失效（1004）则清除登录态。 */
    private fun refreshAccount() {
        // Without a token there is no account to refresh, so nothing is sent.
        val token = UserSession.token(this) ?: return
        executor.execute {
            // The outcome is reduced to the caught exception or null for the UI thread to act on.
            // On success the reply is saved into UserSession on the worker, before bindAccount
            // reads it.
            val error = try {
                UserSession.saveUserInfo(this, ServerApi.me(token))
                null
            } catch (e: Exception) {
                e
            }
            runOnUiThread {
                // The activity may have closed while the request ran, so its views are left alone.
                if (isFinishing || isDestroyed) return@runOnUiThread
                // The ban check runs first. Only when it does not handle the error is code 1004
                // treated as an expired login and the session logged out. Any other error is
                // silent. bindAccount runs in every case to show whatever the session now holds.
                if (error != null && UserSession.handleBannedIfNeeded(this, error)) {
                    toast(getString(R.string.settings_banned))
                } else if (error is ServerApi.ApiException && error.code == 1004) {
                    UserSession.logout(this)
                    toast(getString(R.string.settings_login_expired))
                }
                bindAccount()
            }
        }
    }

    private fun showChangePasswordDialog() {
        val oldField = passwordField(R.string.settings_old_password_hint)
        val newField = passwordField(R.string.settings_new_password_hint)
        val form = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            // These padding values are raw pixels, not dp.
            setPadding(48, 16, 48, 0)
            addView(oldField)
            addView(newField)
        }
        AlertDialog.Builder(this)
            .setTitle(R.string.settings_change_password)
            .setView(form)
            .setNegativeButton(R.string.common_cancel, null)
            .setPositiveButton(R.string.common_confirm) { _, _ ->
                val oldPassword = oldField.text.toString()
                val newPassword = newField.text.toString()
                // The token is read when confirm is pressed. If the session is gone by then, the
                // dialog just closes without a request.
                val token = UserSession.token(this) ?: return@setPositiveButton
                // The field texts are read on the UI thread before the call is handed to the
                // worker. Only success is handled here, because failures are reported inside
                // runOnServer.
                runOnServer({ ServerApi.changePassword(token, oldPassword, newPassword) }) {
                    toast(getString(R.string.settings_password_changed))
                }
            }
            .show()
    }

    private fun showDeleteAccountDialog() {
        val passwordField = passwordField(R.string.account_password_hint)
        AlertDialog.Builder(this)
            .setTitle(R.string.settings_delete_account)
            .setMessage(R.string.settings_delete_account_msg)
            .setView(passwordField)
            .setNegativeButton(R.string.common_cancel, null)
            .setPositiveButton(R.string.common_confirm) { _, _ ->
                val token = UserSession.token(this) ?: return@setPositiveButton
                // deleteAccount yields an effective time that may be null. A null time shows the
                // unknown-date string in the confirmation dialog instead.
                runOnServer({ ServerApi.deleteAccount(token, passwordField.text.toString()) }) { effectiveAt ->
                    val date = effectiveAt ?: getString(R.string.account_delete_effective_unknown)
                    AlertDialog.Builder(this)
                        .setTitle(R.string.settings_delete_account)
                        .setMessage(getString(R.string.settings_delete_account_done_fmt, date))
                        .setPositiveButton(R.string.common_got_it, null)
                        .show()
                    // Refreshes afterwards so the account section reflects whatever state the
                    // server now reports for this token.
                    refreshAccount()
                }
            }
            .show()
    }

    /** 后台执行服务器请求，成功回调与错误提示都回到主线程。 */
    private fun <T> runOnServer(call: () -> T, onSuccess: (T) -> Unit) {
        executor.execute {
            // runCatching keeps an exception from escaping on the worker and carries either the
            // value or the failure to the UI thread.
            val result = runCatching(call)
            runOnUiThread {
                if (isFinishing || isDestroyed) return@runOnUiThread
                result.onSuccess(onSuccess).onFailure { e ->
                    if (e is ServerApi.ApiException && e.code == 1004) {
                        UserSession.logout(this)
                        bindAccount()
                        toast(getString(R.string.settings_login_expired))
                        return@onFailure
                    }
                    // For other failures the ban check may change the session, in which case the
                    // account views are redrawn. The friendly message from ServerApi is shown
                    // either way.
                    if (UserSession.handleBannedIfNeeded(this, e)) bindAccount()
                    toast(ServerApi.friendlyMessage(e))
                }
            }
        }
    }

    /**
     * Builds a single-line text field with password masking for the change-password and
     * delete-account dialogs.
     */
    private fun passwordField(hintRes: Int) = EditText(this).apply {
        setHint(hintRes)
        inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
    }

    // ---------------- 播放器默认值 ----------------

    private fun initPlayerDefaults() {
        // The seek bar runs from 0 to the number of intervals between the minimum and maximum
        // step. Progress p is stored as MIN + p * INTERVAL, and bindPlayerDefaults applies the
        // inverse.
        val stepCount = (VrSettings.SEEK_STEP_MAX - VrSettings.SEEK_STEP_MIN) / VrSettings.SEEK_STEP_INTERVAL
        binding.seekStep.max = stepCount
        binding.seekStep.setOnSeekBarChangeListener(seekListener { progress ->
            VrSettings.setSeekStepSec(this, VrSettings.SEEK_STEP_MIN + progress * VrSettings.SEEK_STEP_INTERVAL)
            bindPlayerDefaults()
        })
        // 透明度 10%..100%
        binding.seekControlsAlpha.max = 90
        binding.seekControlsAlpha.setOnSeekBarChangeListener(seekListener { progress ->
            VrSettings.setPlayerControlsAlpha(this, (progress + 10) / 100f)
            bindPlayerDefaults()
        })

        // Each chip map pairs a view with the value it stores. Clicking saves that value and
        // rebinds, which moves the highlight to the matching chip.
        val speeds = mapOf(
            binding.chipLongPressSpeed15 to 1.5f,
            binding.chipLongPressSpeed20 to 2f,
            binding.chipLongPressSpeed30 to 3f,
        )
        speeds.forEach { (chip, speed) -> onChip(chip) { VrSettings.setLongPressSpeed(this, speed) } }
        val modes = mapOf(
            binding.chipModeAuto to VrSettings.MODE_AUTO,
            binding.chipMode180 to VrSettings.MODE_VR180,
            binding.chipMode360 to VrSettings.MODE_VR360,
            binding.chipModeNormal to VrSettings.MODE_NORMAL,
        )
        modes.forEach { (chip, mode) -> onChip(chip) { VrSettings.setDefaultMode(this, mode) } }
        val stereo = mapOf(
            binding.chipStereoAuto to VrSettings.STEREO_AUTO,
            binding.chipStereoOn to VrSettings.STEREO_ON,
            binding.chipStereoOff to VrSettings.STEREO_OFF,
        )
        stereo.forEach { (chip, value) -> onChip(chip) { VrSettings.setStereoDefault(this, value) } }
        val playModes = mapOf(
            binding.chipPlaySequence to PlayMode.SEQUENCE,
            binding.chipPlaySingle to PlayMode.SINGLE_LOOP,
            binding.chipPlayShuffle to PlayMode.SHUFFLE,
        )
        // Play mode is stored as its key string via PlayMode.toKey and is read back with
        // PlayMode.fromKey.
        playModes.forEach { (chip, mode) -> onChip(chip) { VrSettings.setPlayMode(this, PlayMode.toKey(mode)) } }
        // Choosing a sort field goes through setSortModeWithDefaultOrder, and the rebind then
        // highlights whatever order is stored. The asc and desc chips change only the order.
        onChip(binding.chipSortName) { VrSettings.setSortModeWithDefaultOrder(this, "name") }
        onChip(binding.chipSortDate) { VrSettings.setSortModeWithDefaultOrder(this, "date") }
        onChip(binding.chipSortSize) { VrSettings.setSortModeWithDefaultOrder(this, "size") }
        onChip(binding.chipSortAsc) { VrSettings.setSortOrder(this, "asc") }
        onChip(binding.chipSortDesc) { VrSettings.setSortOrder(this, "desc") }

        // Setting isChecked to the value a switch already has fires no change callback, so the
        // rebinds triggered from these listeners do not loop.
        binding.switchGyro.setOnCheckedChangeListener { _, on -> VrSettings.setGyroEnabledDefault(this, on) }
        binding.switchDualView.setOnCheckedChangeListener { _, on -> VrSettings.setDualViewDefault(this, on) }
        // This switch also rebinds so the text beside it switches between the on and off strings.
        binding.switchHardwareAcceleration.setOnCheckedChangeListener { _, on ->
            VrSettings.setHardwareAccelerationEnabled(this, on)
            bindPlayerDefaults()
        }
        binding.switchRememberVideoSettings.setOnCheckedChangeListener { _, on ->
            VrSettings.setRememberVideoSettingsEnabled(this, on)
        }
        binding.switchVrFirst.setOnCheckedChangeListener { _, on -> VrSettings.setVrFirstEnabled(this, on) }

        binding.btnReset.setOnClickListener {
            // reset restores all player defaults, and one rebind then refreshes every control in
            // the section.
            VrSettings.reset(this)
            bindPlayerDefaults()
            toast(getString(R.string.settings_reset_done))
        }
        // Fills the section with the stored values on first show.
        bindPlayerDefaults()
    }

    /** 按 VrSettings 当前值刷新播放器设置区的所有控件。 */
    private fun bindPlayerDefaults() {
        val step = VrSettings.getSeekStepSec(this)
        // Turns the stored step back into an interval count. Setting progress from code reaches
        // onProgressChanged with fromUser false, so nothing is saved again.
        binding.seekStep.progress = (step - VrSettings.SEEK_STEP_MIN) / VrSettings.SEEK_STEP_INTERVAL
        binding.tvSeekStepValue.text = getString(R.string.settings_seek_step_fmt, step)
        // The alpha fraction is rounded to whole percent and shifted by 10: 0.5 gives 50 percent
        // and progress 40.
        val alphaPercent = Math.round(VrSettings.getPlayerControlsAlpha(this) * 100)
        binding.seekControlsAlpha.progress = alphaPercent - 10
        binding.tvControlsAlphaValue.text = getString(R.string.settings_percent_fmt, alphaPercent)

        val speed = VrSettings.getLongPressSpeed(this)
        // Exact float comparison against the same literals the chips store. Any stored value other
        // than these leaves all three chips unselected.
        select(binding.chipLongPressSpeed15, speed == 1.5f)
        select(binding.chipLongPressSpeed20, speed == 2f)
        select(binding.chipLongPressSpeed30, speed == 3f)
        val mode = VrSettings.getDefaultMode(this)
        select(binding.chipModeAuto, mode == VrSettings.MODE_AUTO)
        select(binding.chipMode180, mode == VrSettings.MODE_VR180)
        select(binding.chipMode360, mode == VrSettings.MODE_VR360)
        select(binding.chipModeNormal, mode == VrSettings.MODE_NORMAL)
        val stereo = VrSettings.getStereoDefault(this)
        select(binding.chipStereoAuto, stereo == VrSettings.STEREO_AUTO)
        select(binding.chipStereoOn, stereo == VrSettings.STEREO_ON)
        select(binding.chipStereoOff, stereo == VrSettings.STEREO_OFF)
        val playMode = PlayMode.fromKey(VrSettings.getPlayMode(this))
        select(binding.chipPlaySequence, playMode == PlayMode.SEQUENCE)
        select(binding.chipPlaySingle, playMode == PlayMode.SINGLE_LOOP)
        select(binding.chipPlayShuffle, playMode == PlayMode.SHUFFLE)
        val sortMode = VrSettings.getSortMode(this)
        select(binding.chipSortName, sortMode == "name")
        select(binding.chipSortDate, sortMode == "date")
        select(binding.chipSortSize, sortMode == "size")
        val order = VrSettings.getSortOrder(this)
        select(binding.chipSortAsc, order == "asc")
        select(binding.chipSortDesc, order == "desc")

        binding.switchGyro.isChecked = VrSettings.getGyroEnabledDefault(this)
        binding.switchDualView.isChecked = VrSettings.getDualViewDefault(this)
        val hardware = VrSettings.isHardwareAccelerationEnabled(this)
        binding.switchHardwareAcceleration.isChecked = hardware
        binding.tvHardwareAcceleration.text = getString(
            if (hardware) R.string.settings_hardware_on else R.string.settings_hardware_off
        )
        binding.switchRememberVideoSettings.isChecked = VrSettings.isRememberVideoSettingsEnabled(this)
        binding.switchVrFirst.isChecked = VrSettings.isVrFirstEnabled(this)
    }

    /**
     * The shared click handler for every chip: it persists the value, then redraws the whole
     * section so only the chips matching stored values stay highlighted.
     */
    private fun onChip(chip: TextView, save: () -> Unit) {
        chip.setOnClickListener {
            save()
            bindPlayerDefaults()
        }
    }

    /**
     * Selection is shown both through isSelected and by swapping the background drawable.
     */
    private fun select(chip: TextView, selected: Boolean) {
        chip.isSelected = selected
        chip.setBackgroundResource(if (selected) R.drawable.bg_chip_selected else R.drawable.bg_card)
    }

    /**
     * Only user drags are forwarded. Programmatic progress changes from bindPlayerDefaults are
     * ignored, which keeps the bind from writing settings back.
     */
    private fun seekListener(onUserChange: (Int) -> Unit) = object : SeekBar.OnSeekBarChangeListener {
        override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
            if (fromUser) onUserChange(progress)
        }
        override fun onStartTrackingTouch(seekBar: SeekBar) {}
        override fun onStopTrackingTouch(seekBar: SeekBar) {}
    }

    // ---------------- 通用 ----------------

    private fun initGeneral() {
        bindLanguage()
        binding.rowLanguage.setOnClickListener { showLanguageDialog() }

        binding.tvCheckUpdateSubtitle.text =
            getString(R.string.settings_current_version_fmt, UpdateChecker.currentVersionName(this))
        binding.rowCheckUpdate.setOnClickListener { checkUpdate() }
        binding.rowFeedback.setOnClickListener { startActivity(Intent(this, FeedbackActivity::class.java)) }
        binding.rowAbout.setOnClickListener { startActivity(Intent(this, AboutActivity::class.java)) }
        binding.rowShare.setOnClickListener { shareApp() }
    }

    private fun bindLanguage() {
        // Any saved language other than the English tag shows the Chinese label.
        binding.tvLanguage.text = getString(
            if (GalreNiaApp.savedLanguage(this) == GalreNiaApp.LANG_EN) R.string.settings_language_en
            else R.string.settings_language_zh
        )
    }

    private fun showLanguageDialog() {
        val tags = arrayOf(GalreNiaApp.LANG_ZH, GalreNiaApp.LANG_EN)
        val labels = arrayOf(getString(R.string.settings_language_zh), getString(R.string.settings_language_en))
        AlertDialog.Builder(this)
            .setTitle(R.string.settings_language)
            .setSingleChoiceItems(labels, tags.indexOf(GalreNiaApp.savedLanguage(this))) { dialog, which ->
                dialog.dismiss()
                // The language is saved and the label updated before setApplicationLocales,
                // because that call makes AppCompat recreate the activity.
                GalreNiaApp.saveLanguage(this, tags[which])
                bindLanguage()
                // AppCompat 会按新语言重建界面
                AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(tags[which]))
            }
            .show()
    }

    private fun checkUpdate() {
        // The label is disabled while a check runs. It is enabled again when a result arrives,
        // unless the activity is gone by then.
        binding.tvCheckUpdate.isEnabled = false
        UpdateChecker.checkForUpdate(this) { result ->
            if (isFinishing || isDestroyed) return@checkForUpdate
            binding.tvCheckUpdate.isEnabled = true
            when (result) {
                is UpdateChecker.Result.Available -> UpdateDialog.show(this, result.info)
                is UpdateChecker.Result.UpToDate -> toast(getString(R.string.settings_up_to_date))
                is UpdateChecker.Result.Failed -> toast(result.message)
            }
        }
    }

    private fun shareApp() {
        executor.execute {
            // The download link is fetched on the worker. A null link produces a toast instead of
            // a share sheet.
            val url = ServerApi.latestAppDownloadUrl()
            runOnUiThread {
                if (isFinishing || isDestroyed) return@runOnUiThread
                if (url == null) {
                    toast(getString(R.string.settings_share_unavailable))
                    return@runOnUiThread
                }
                // Sends the formatted text as plain text through the system chooser, so the user
                // picks the target app.
                val send = Intent(Intent.ACTION_SEND)
                    .setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, getString(R.string.settings_share_text_fmt, url))
                startActivity(Intent.createChooser(send, getString(R.string.settings_share)))
            }
        }
    }

    private fun toast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }
}
