/*
 * Drives SettingsActivity under Robolectric and checks that its controls write through to
 * VrSettings, the saved app language, UserSession and the fake account server. Each test builds
 * the activity up to resumed, then reaches its private view binding by reflection, so clicks and
 * assertions use the same views the activity updates. Account tests register a user and log in
 * before building the activity, so the screen already reflects that session when it is first
 * shown. Toasts and dialogs are captured by wrapping the triggering action in toastAfter or
 * dialogAfter.
 */
package com.galrenia.vr.ui

import android.app.LocaleManager
import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import com.galrenia.vr.GalreNiaApp
import com.galrenia.vr.R
import com.galrenia.vr.account.ServerApi
import com.galrenia.vr.account.UserSession
import com.galrenia.vr.databinding.ActivitySettingsBinding
import com.galrenia.vr.settings.VrSettings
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
class SettingsActivityTest : StandInTest() {

    /**
     * setup() runs create, start and resume, so the screen has already read the current settings
     * and session before any click.
     */
    private fun open() = bound(Robolectric.buildActivity(SettingsActivity::class.java).setup().get())

    private fun bound(activity: SettingsActivity): Pair<SettingsActivity, ActivitySettingsBinding> {
        // The activity must keep its binding in a declared field named exactly "binding";
        // otherwise getDeclaredField throws NoSuchFieldException and every test fails here.
        val field = SettingsActivity::class.java.getDeclaredField("binding").apply { isAccessible = true }
        return activity to field.get(activity) as ActivitySettingsBinding
    }

    /**
     * The cast fails if the newest dialog is not an appcompat AlertDialog or if no dialog has been
     * shown yet.
     */
    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /** 在改密对话框填入新旧密码并确定，返回随后的提示 */
    private fun changePassword(b: ActivitySettingsBinding, old: String, new: String): String {
        b.btnChangePassword.performClick()
        val dialog = latestDialog()
        // The form is taken to be the first child of the dialog's custom-view container, with the
        // old password in its first EditText and the new one in its second; reordering those
        // fields in the activity breaks this helper.
        val form = dialog.findViewById<android.view.ViewGroup>(androidx.appcompat.R.id.custom)!!.getChildAt(0) as LinearLayout
        (form.getChildAt(0) as EditText).setText(old)
        (form.getChildAt(1) as EditText).setText(new)
        return toastAfter { dialog.click(DialogInterface.BUTTON_POSITIVE) }
    }

    @Test fun playerDefaultsChangeVrSettingsAndReset() {
        val (_, b) = open()
        b.chipMode360.performClick()
        assertEquals(VrSettings.MODE_VR360, VrSettings.getDefaultMode(app))
        assertTrue(b.chipMode360.isSelected)
        assertFalse(b.chipModeAuto.isSelected)
        b.chipPlayShuffle.performClick()
        assertEquals("shuffle", VrSettings.getPlayMode(app))
        b.chipSortSize.performClick()
        assertEquals("size", VrSettings.getSortMode(app))
        assertTrue(b.chipSortDesc.isSelected)
        b.chipLongPressSpeed30.performClick()
        assertEquals(3f, VrSettings.getLongPressSpeed(app))
        b.switchGyro.performClick()
        assertFalse(VrSettings.getGyroEnabledDefault(app))
        b.switchHardwareAcceleration.performClick()
        assertFalse(VrSettings.isHardwareAccelerationEnabled(app))
        // Progress 3 is expected to map to a 20-second step, and the reset below to bring the
        // label back to 10 s.
        shadowOf(b.seekStep).onSeekBarChangeListener.onProgressChanged(b.seekStep, 3, true)
        assertEquals(20, VrSettings.getSeekStepSec(app))
        assertEquals("20 s", b.tvSeekStepValue.text.toString())

        // Reset is checked against values the clicks above changed: the mode chip, the gyro switch
        // and the seek step label.
        b.btnReset.performClick()
        assertEquals(VrSettings.MODE_AUTO, VrSettings.getDefaultMode(app))
        assertTrue(b.chipModeAuto.isSelected)
        assertTrue(b.switchGyro.isChecked)
        assertEquals("10 s", b.tvSeekStepValue.text.toString())
    }

    @Test fun languageRowSwitchesTheAppLanguage() {
        val (_, b) = open()
        assertEquals("简体中文", b.tvLanguage.text.toString())
        b.rowLanguage.performClick()
        val dialog = latestDialog()
        // Position 1 in the language list is expected to be English, as the assertions on LANG_EN
        // and "en" below show.
        dialog.listView.performItemClick(null, 1, 1)
        // Idling runs posted work before the saved language and the LocaleManager locales are
        // read.
        ShadowLooper.idleMainLooper()
        assertEquals(GalreNiaApp.LANG_EN, GalreNiaApp.savedLanguage(app))
        assertEquals("English", b.tvLanguage.text.toString())
        assertEquals("en", app.getSystemService(LocaleManager::class.java)!!.applicationLocales.toLanguageTags())
    }

    @Test fun accountShowsMemberAndChangePasswordReportsServerError() {
        server.addUser("13800000001", "secret1")
        logIn("13800000001", "secret1")
        val (_, b) = open()
        assertEquals(View.VISIBLE, b.layoutLoggedIn.visibility)
        assertEquals("138****0001", b.tvAccountPhone.text.toString())

        // A wrong old password must show the server's error text in the toast.
        assertEquals("原密码错误", changePassword(b, "wrong-old", "newpass1"))

        b.btnLogout.performClick()
        assertFalse(UserSession.isLoggedIn(app))
        assertEquals(View.VISIBLE, b.layoutGuest.visibility)
    }

    @Test fun aLoginTheServerEndedAfterChangingThePasswordShowsTheGuestState() {
        server.addUser("13800000002", "secret2")
        logIn("13800000002", "secret2")
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup()
        val (a, b) = bound(settings.get())
        assertEquals(a.getString(R.string.settings_password_changed), changePassword(b, "secret2", "newpass2"))
        // The password change ends this login on the server, so the next pause and resume is
        // expected to detect it, toast the expired message and switch the layouts to the guest
        // state.
        assertEquals(a.getString(R.string.settings_login_expired), toastAfter { settings.pause().resume() })
        assertFalse(UserSession.isLoggedIn(app))
        assertEquals(View.VISIBLE, b.layoutGuest.visibility)
        assertEquals(View.GONE, b.layoutLoggedIn.visibility)
    }

    @Test fun deleteAccountNeedsThePasswordAndShowsWhenItTakesEffect() {
        server.addUser("13800000003", "secret3")
        val token = logIn("13800000003", "secret3")
        val (a, b) = open()
        // Each call opens a new delete dialog, so the failed and the successful attempt use
        // separate dialogs.
        fun confirmDelete(password: String) {
            b.btnDeleteAccount.performClick()
            latestDialog().editText().setText(password)
            latestDialog().click(DialogInterface.BUTTON_POSITIVE)
        }
        assertEquals("密码错误", toastAfter { confirmDelete("wrong-pw") })
        // A rejected password must leave the server's deletion time unset.
        assertNull(server.user("13800000003")!!.deleteEffectiveAt)
        val done = dialogAfter { confirmDelete("secret3") }
        // The effective time read back with the same token must appear verbatim in the
        // confirmation message.
        val effectiveAt = ServerApi.me(token).deleteEffectiveAt!!
        assertEquals(a.getString(R.string.settings_delete_account_done_fmt, effectiveAt), done.message())
    }

    @Test fun checkUpdateShowsDialogOrUpToDate() {
        val (_, b) = open()
        // Version code 54 must produce the up-to-date toast, while 55 below must produce an update
        // dialog.
        server.latestVersion = AccountServer.AppVersion(54, "1.1.52")
        assertEquals("You have the latest version", toastAfter { b.rowCheckUpdate.performClick() })

        server.latestVersion = AccountServer.AppVersion(55, "1.1.53", changelog = "new", downloadUrl = "https://example.invalid/a.apk")
        val dialog = dialogAfter { b.rowCheckUpdate.performClick() }
        // A visible negative button shows that the update dialog appeared rather than a toast.
        assertTrue(dialog.getButton(DialogInterface.BUTTON_NEGATIVE).visibility == View.VISIBLE)
    }
}
