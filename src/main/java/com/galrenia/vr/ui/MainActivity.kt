/*
 * Home screen that turns users away until they accept the legal terms, wires its cards and buttons
 * to their activities, and animates the cards in. While the screen is resumed, a main-thread
 * Handler reruns the session-expiry check every ten minutes. The Handler is rescheduled in
 * onResume and cancelled in onPause. If the session check passes, onResume runs a silent update
 * check at most once per activity instance and once per calendar day, with the day stored in
 * shared preferences. A forced update is held in pendingForceInfo, so every later resume shows its
 * dialog again instead of checking again.
 */
package com.galrenia.vr.ui

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import com.galrenia.vr.account.SessionExpiryGuard
import com.galrenia.vr.databinding.ActivityMainBinding
import com.galrenia.vr.update.UpdateChecker
import com.galrenia.vr.update.UpdateDialog

class MainActivity : BaseActivity() {

    private companion object {
        const val UPDATE_PREFS = "update_check_prefs"
        const val KEY_LAST_AUTO_CHECK_DATE = "last_auto_check_date"
    }

    private lateinit var binding: ActivityMainBinding
    /**
     * Set on the first attempt, so later resumes of this instance skip the check even when the
     * daily gate stopped it.
     */
    private var autoChecked = false
    /**
     * Once non-null, checkUpdateOnResume does nothing but keep this update's dialog on screen.
     */
    private var pendingForceInfo: UpdateChecker.UpdateInfo? = null
    /**
     * Kept so that a forced-update dialog that is still showing is not stacked with a second one.
     */
    private var forceDialog: AlertDialog? = null

    /** Periodic session-expiry probe while user sits on the home screen. */
    private val sessionHandler = Handler(Looper.getMainLooper())
    private val sessionCheckRunnable = object : Runnable {
        override fun run() {
            SessionExpiryGuard.check(this@MainActivity)
            // Each run reposts itself, so the probe repeats every 600,000 ms until onPause removes
            // it.
            sessionHandler.postDelayed(this, 600_000L)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 首次启动合规：未同意隐私/EULA 直接拒绝访问主页面
        if (!LegalConsent.hasAccepted(this)) {
            startActivity(Intent(this, ConsentActivity::class.java))
            finish()
            // Returning here means binding is never inflated for an activity that is finishing.
            return
        }

        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        initViews()

        installPressFeedback(
            binding.cardLocal,
            binding.cardOtg,
            binding.cardNetwork,
            binding.btnVip,
            binding.btnSettings,
        )

        animateHomeCards()
    }

    private fun animateHomeCards() {
        val dp = resources.displayMetrics.density
        val cards = listOf(binding.cardLocal, binding.cardOtg, binding.cardNetwork)
        cards.forEachIndexed { index, card ->
            card.alpha = 0f
            // Each card starts transparent and 16 dp low. With the 50 ms stagger, the third card
            // starts at 100 ms and settles at 360 ms.
            card.translationY = 16f * dp
            card.animate()
                .alpha(1f)
                .translationY(0f)
                .setStartDelay(index * 50L)
                .setDuration(260)
                .setInterpolator(android.view.animation.DecelerateInterpolator())
                .start()
        }
    }

    private fun installPressFeedback(vararg views: android.view.View) {
        views.forEach { v ->
            v.setOnTouchListener { view, event ->
                when (event.actionMasked) {
                    android.view.MotionEvent.ACTION_DOWN ->
                        view.animate().scaleX(0.985f).scaleY(0.985f).setDuration(90).start()
                    android.view.MotionEvent.ACTION_UP,
                    android.view.MotionEvent.ACTION_CANCEL ->
                        view.animate().scaleX(1f).scaleY(1f).setDuration(140).start()
                }
                // Returning false leaves the event unconsumed, so the click listeners set in
                // initViews still fire.
                false
            }
        }
    }

    /**
     * Every time the activity returns to the foreground the session is checked
     * right away; if it has expired, the update check is skipped.
     */
    override fun onResume() {
        super.onResume()
        // Start the background expiry poller. Paused onPause so we don't leak
        // a Handler past the Activity's life; resumed here.
        sessionHandler.removeCallbacks(sessionCheckRunnable)
        sessionHandler.postDelayed(sessionCheckRunnable, 600_000L)

        if (SessionExpiryGuard.check(this)) return // 已踢回登录，不再做后续
        checkUpdateOnResume()
    }

    override fun onPause() {
        sessionHandler.removeCallbacks(sessionCheckRunnable)
        super.onPause()
    }

    private fun initViews() {
        binding.cardLocal.setOnClickListener {
            startActivity(Intent(this, LocalVideoActivity::class.java))
        }

        binding.cardOtg.setOnClickListener {
            startActivity(Intent(this, OtgActivity::class.java))
        }

        binding.cardNetwork.setOnClickListener {
            startActivity(Intent(this, NetworkActivity::class.java))
        }

        binding.btnVip.setOnClickListener {
            startActivity(Intent(this, VipActivity::class.java))
        }

        binding.btnSettings.setOnClickListener {
            startActivity(Intent(this, SettingsActivity::class.java))
        }
    }

    private fun checkUpdateOnResume() {
        // 已有待处理的强制更新：确保对话框在显示，不再重复触发检查
        pendingForceInfo?.let {
            // The != true test covers both a dialog never created and one already dismissed.
            if (forceDialog?.isShowing != true) {
                forceDialog = UpdateDialog.show(this, it)
            }
            return
        }
        if (autoChecked) return
        autoChecked = true

        // 每日仅静默检查一次：若今日已检查过（无论是否有更新）则跳过等待下一天
        val prefs = getSharedPreferences(UPDATE_PREFS, MODE_PRIVATE)
        // The date is formatted in the device's time zone, so the stored key changes at local
        // midnight.
        val today = java.text.SimpleDateFormat("yyyyMMdd", java.util.Locale.US)
            .format(java.util.Date())
        if (prefs.getString(KEY_LAST_AUTO_CHECK_DATE, "") == today) return
        // The date is saved before the request, so a failed or empty result still uses up today's
        // check.
        prefs.edit().putString(KEY_LAST_AUTO_CHECK_DATE, today).apply()

        UpdateChecker.checkForUpdate(this) { result ->
            if (isFinishing || isDestroyed) return@checkForUpdate
            if (result is UpdateChecker.Result.Available) {
                if (result.info.forceUpdate) {
                    // 强制更新：锁定到该版本，调用此方法直到更新完成
                    pendingForceInfo = result.info
                    if (forceDialog?.isShowing != true) {
                        forceDialog = UpdateDialog.show(this, result.info)
                    }
                } else {
                    // Optional updates are not tracked, so once this dialog is dismissed nothing
                    // shows again until a later day's check.
                    UpdateDialog.show(this, result.info)
                }
            }
        }
    }
}
