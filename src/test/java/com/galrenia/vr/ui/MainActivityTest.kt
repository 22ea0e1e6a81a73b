/*
 * Covers MainActivity's launch gate and home screen. On first launch the user must pass
 * ConsentActivity before reaching the home screen. The tests also cover each home card opening its
 * screen, an expired session logged out on start, and the daily update check, whose result arrives
 * from a background thread as an AlertDialog. State is planted directly in SharedPreferences files
 * and in the account server's latest version. Views are reached through each activity's private
 * binding field.
 */
package com.galrenia.vr.ui

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.galrenia.vr.databinding.ActivityConsentBinding
import com.galrenia.vr.databinding.ActivityMainBinding
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import com.galrenia.vr.StandInTest
import stubs.AccountServer

@RunWith(RobolectricTestRunner::class)
class MainActivityTest : StandInTest() {

    /**
     * Launches MainActivity the way the home screen does, through the package's launch intent.
     */
    private fun launcher(): Intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!

    /**
     * Reads the private binding field by reflection. The cast is unchecked, so type only fixes T
     * for the caller.
     */
    private fun <T> binding(activity: Any, type: Class<T>): T =
        activity.javaClass.getDeclaredField("binding").apply { isAccessible = true }.get(activity) as T

    /** 等待后台的更新检查回到主线程并弹出对话框 */
    private fun awaitDialog(): AlertDialog? {
        // Up to 60 polls 50 ms apart, about 3 s. Only a showing dialog counts, and null means none
        // appeared, which some tests assert.
        repeat(60) {
            ShadowLooper.idleMainLooper()
            (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }?.let { return it }
            Thread.sleep(50)
        }
        return null
    }

    @Test fun firstLaunchShowsConsentThenHome() {
        val main = Robolectric.buildActivity(MainActivity::class.java, launcher()).setup().get()
        // Without consent, MainActivity finishes at once and starts ConsentActivity.
        assertTrue(main.isFinishing)
        val toConsent = shadowOf(main).nextStartedActivity
        assertEquals(ConsentActivity::class.java.name, toConsent.component!!.className)

        val consent = Robolectric.buildActivity(ConsentActivity::class.java, toConsent).setup().get()
        val b = binding(consent, ActivityConsentBinding::class.java)
        // The agree button stays disabled until the checkbox is ticked.
        assertFalse(b.btnAgree.isEnabled)
        b.tvPrivacyLink.performClick()
        // The privacy link opens a view intent whose data is the privacy page address.
        assertEquals("https://app.example/privacy", shadowOf(consent).nextStartedActivity.data.toString())
        b.cbAgree.performClick()
        assertTrue(b.btnAgree.isEnabled)
        b.btnAgree.performClick()
        assertTrue(LegalConsent.hasAccepted(app))
        assertEquals(MainActivity::class.java.name, shadowOf(consent).nextStartedActivity.component!!.className)

        val home = Robolectric.buildActivity(MainActivity::class.java, launcher()).setup().get()
        // Once consent is recorded, a new launch keeps the home screen open.
        assertFalse(home.isFinishing)
        assertEquals(View.VISIBLE, binding(home, ActivityMainBinding::class.java).cardLocal.visibility)
    }

    @Test fun declineAsksThenCloses() {
        val consent = Robolectric.buildActivity(ConsentActivity::class.java).setup().get()
        binding(consent, ActivityConsentBinding::class.java).btnDecline.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Runs posted work so that the finish after the decline takes effect.
        ShadowLooper.idleMainLooper()
        assertTrue(consent.isFinishing)
        assertFalse(LegalConsent.hasAccepted(app))
    }

    /** 首页 → 每个页面 → 返回 */
    @Test fun homeCardsOpenTheirScreensAndBack() {
        LegalConsent.accept(app)
        val home = Robolectric.buildActivity(MainActivity::class.java, launcher()).setup().get()
        val b = binding(home, ActivityMainBinding::class.java)
        val expected = mapOf(
            b.cardLocal to LocalVideoActivity::class.java, b.cardOtg to OtgActivity::class.java,
            b.cardNetwork to NetworkActivity::class.java, b.btnVip to VipActivity::class.java,
            b.btnSettings to SettingsActivity::class.java,
        )
        // Each click must start exactly one activity of the mapped class. Pressing back on the
        // started screen must finish it while home stays open.
        expected.forEach { (view, cls) ->
            view.performClick()
            val intent = shadowOf(home).nextStartedActivity
            assertEquals(cls.name, intent.component!!.className)
            val screen = Robolectric.buildActivity(cls, intent).setup().get()
            screen.onBackPressedDispatcher.onBackPressed()
            ShadowLooper.idleMainLooper()
            assertTrue(cls.simpleName, screen.isFinishing)
        }
        assertFalse(home.isFinishing)
    }

    @Test fun expiredSessionIsLoggedOutOnResume() {
        LegalConsent.accept(app)
        // login_at is 4 × 24 × 3600 × 1000 = 345,600,000 ms in the past.
        app.getSharedPreferences("user_session", Context.MODE_PRIVATE).edit()
            .putString("token", "t").putLong("login_at", System.currentTimeMillis() - 4L * 24 * 3600 * 1000).commit()
        Robolectric.buildActivity(MainActivity::class.java, launcher()).setup().get()
        // The expiry dialog is already showing when setup() returns, and the token has been
        // cleared before the user answers.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        assertNull(app.getSharedPreferences("user_session", Context.MODE_PRIVATE).getString("token", null))
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertFalse(dialog.isShowing)
    }

    @Test fun dailyUpdateCheckShowsOptionalAndForcedUpdates() {
        LegalConsent.accept(app)
        // The server reports a forced update with a download URL.
        server.latestVersion = AccountServer.AppVersion(55, "1.1.53", forceUpdate = true, downloadUrl = "https://example.invalid/a.apk")
        Robolectric.buildActivity(MainActivity::class.java, launcher()).setup()
        val forced = awaitDialog()!!
        // A forced update hides the negative button, so the dialog cannot be skipped.
        assertEquals(View.GONE, forced.getButton(DialogInterface.BUTTON_NEGATIVE).visibility)
        forced.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        // The positive button opens the download URL through the application context.
        assertEquals("https://example.invalid/a.apk", shadowOf(app).nextStartedActivity.data.toString())

        // 同一天再次进入首页不再检查
        forced.dismiss()
        // Clearing update_check_prefs removes the record of today's check, so the next launch
        // checks again and gets the optional update.
        app.getSharedPreferences("update_check_prefs", Context.MODE_PRIVATE).edit().clear().commit()
        server.latestVersion = AccountServer.AppVersion(55, "1.1.53")
        Robolectric.buildActivity(MainActivity::class.java, launcher()).setup()
        val optional = awaitDialog()!!
        // The optional update keeps the negative button visible.
        assertEquals(View.VISIBLE, optional.getButton(DialogInterface.BUTTON_NEGATIVE).visibility)
        optional.dismiss()
        // This launch leaves the preferences intact, so no second check runs and no dialog
        // appears.
        Robolectric.buildActivity(MainActivity::class.java, launcher()).setup()
        assertNull(awaitDialog())
    }

    @Test fun upToDateShowsNothingAndConsentVersionMustMatch() {
        // The server reports a version the test treats as current, so no update dialog may appear.
        server.latestVersion = AccountServer.AppVersion(54, "1.1.52")
        // The stored consent version differs from the one the app requires, so hasAccepted is
        // false until accept() records the current one.
        app.getSharedPreferences("legal_settings", Context.MODE_PRIVATE).edit()
            .putString("legal_accepted_version", "2025-01-01").commit()
        assertFalse(LegalConsent.hasAccepted(app))
        LegalConsent.accept(app)
        Robolectric.buildActivity(MainActivity::class.java, launcher()).setup()
        assertNull(awaitDialog())
    }
}
