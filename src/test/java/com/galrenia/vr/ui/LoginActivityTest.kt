/*
 * Drives LoginActivity through its register, login, forgot-password, pending-deletion and
 * banned-user flows. Each action is a typed field or a click, and the test captures the toast or
 * dialog it produces with helpers from the base test class. It then checks both the message and
 * the state on the server or in UserSession. The last test shows SessionExpiryGuard ending a stale
 * login from another screen and sending the user to this activity.
 */
package com.galrenia.vr.ui

import android.content.DialogInterface.BUTTON_POSITIVE
import com.galrenia.vr.R
import com.galrenia.vr.StandInTest
import com.galrenia.vr.account.ServerApi
import com.galrenia.vr.account.SessionExpiryGuard
import com.galrenia.vr.account.UserSession
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest : StandInTest() {
    private fun open() = Robolectric.buildActivity(LoginActivity::class.java).setup().get()

    @Test fun registerChecksFieldsThenRegistersWithAndWithoutInviteCode() {
        val a = open()
        a.click(R.id.tabRegister)
        // Every call retypes all three fields, so each assertion fixes the previous fault and only
        // the next check fails: phone format, password length, mismatch, then the legal agreement.
        fun register(phone: String, pwd: String, confirm: String) = toastAfter {
            a.type(R.id.etRegisterPhone, phone); a.type(R.id.etRegisterPassword, pwd)
            a.type(R.id.etRegisterConfirm, confirm); a.click(R.id.btnRegister)
        }
        assertEquals(a.getString(R.string.login_invalid_phone), register("12800000001", "secret1", "secret1"))
        // A 5-character password is refused while the 7-character secret1 passes.
        assertEquals(a.getString(R.string.login_pwd_length), register("13800000001", "12345", "12345"))
        assertEquals(a.getString(R.string.login_pwd_mismatch), register("13800000001", "secret1", "secret2"))
        // All fields are valid here; only the unchecked agreement box blocks registration.
        assertEquals(a.getString(R.string.legal_agree_required), register("13800000001", "secret1", "secret1"))
        a.click(R.id.cbAgreeLegal)
        assertEquals(a.getString(R.string.login_register_success), register("13800000001", "secret1", "secret1"))
        assertTrue(a.isFinishing)
        // Registering also logs in and finishes the screen, and the session holds the new phone
        // number.
        assertEquals("13800000001", UserSession.phone(app))

        val inviter = server.user("13800000001")!!
        val b = open()
        b.click(R.id.tabRegister)
        b.click(R.id.cbAgreeLegal)
        // The invite code is typed in lowercase, yet the success message shows the stored code, so
        // the match ignores case.
        b.type(R.id.etRegisterInviteCode, inviter.inviteCode.lowercase())
        b.type(R.id.etRegisterPhone, "13800000002"); b.type(R.id.etRegisterPassword, "secret2")
        b.type(R.id.etRegisterConfirm, "secret2")
        assertEquals(b.getString(R.string.login_register_success_invite_fmt, inviter.inviteCode),
            toastAfter { b.click(R.id.btnRegister) })
    }

    @Test fun wrongPasswordIsRefusedAndTheRightOneLogsIn() {
        server.addUser("13800000003", "secret3")
        val a = open()
        a.type(R.id.etLoginPhone, "13800000003")
        a.type(R.id.etLoginPassword, "secret4")
        // Compared to a literal string, not a resource, unlike the other messages in these tests.
        assertEquals("手机号或密码错误", toastAfter { a.click(R.id.btnLogin) })
        assertFalse(UserSession.isLoggedIn(app))
        // The activity stays open after a failed login so the user can retry.
        assertFalse(a.isFinishing)
        a.type(R.id.etLoginPassword, "secret3")
        assertEquals(a.getString(R.string.login_success), toastAfter { a.click(R.id.btnLogin) })
        assertTrue(UserSession.isLoggedIn(app))
        assertTrue(a.isFinishing)
    }

    @Test fun passwordResetRequestReachesTheServer() {
        server.addUser("13800000004", "secret4")
        val a = open()
        a.type(R.id.etLoginPhone, "13800000004")
        val form = dialogAfter { a.click(R.id.btnForgotPassword) }
        // The forgot-password form is pre-filled with the phone number typed on the login screen.
        assertEquals("13800000004", form.editText().text.toString())
        val done = dialogAfter { form.click(BUTTON_POSITIVE) }
        assertEquals(a.getString(R.string.login_forgot_success_msg), done.message())
        // The server records exactly one reset request, for this number.
        assertEquals(listOf("13800000004"), server.resetRequests)
    }

    @Test fun pendingDeletionDialogCancelsTheDeletion() {
        server.addUser("13800000005", "secret5")
        // The deletion is scheduled through ServerApi directly before the UI opens, and its return
        // value is the time the dialog must show.
        val effectiveAt = ServerApi.deleteAccount(ServerApi.login("13800000005", "secret5").token, "secret5")
        val a = open()
        a.type(R.id.etLoginPhone, "13800000005")
        a.type(R.id.etLoginPassword, "secret5")
        val dialog = dialogAfter { a.click(R.id.btnLogin) }
        assertEquals(a.getString(R.string.login_pending_delete_msg_fmt, effectiveAt), dialog.message())
        // Confirming the dialog cancels the deletion on the server and clears the local pending
        // flag.
        assertEquals(a.getString(R.string.login_cancel_delete_success), toastAfter { dialog.click(BUTTON_POSITIVE) })
        assertNull(server.user("13800000005")!!.deleteEffectiveAt)
        assertFalse(UserSession.pendingDeletion(app))
        assertTrue(a.isFinishing)
    }

    @Test fun bannedUserIsToldSoAndStaysLoggedOut() {
        server.addUser("13800000006", "secret6")
        server.ban("13800000006")
        val a = open()
        a.type(R.id.etLoginPhone, "13800000006")
        a.type(R.id.etLoginPassword, "secret6")
        // A banned account gets the banned message and no session.
        assertEquals(a.getString(R.string.settings_banned), toastAfter { a.click(R.id.btnLogin) })
        assertFalse(UserSession.isLoggedIn(app))
        assertFalse(a.isFinishing)
    }

    @Test fun loginOlderThanThreeDaysIsEndedAndLeadsToLogin() {
        server.addUser("13800000007", "secret7")
        logIn("13800000007", "secret7")
        app.getSharedPreferences("user_session", 0).edit()
            .putLong("login_at", System.currentTimeMillis() - UserSession.SESSION_MAX_AGE_MS).commit()
        // AboutActivity serves only as a host activity for the guard's dialog.
        val host = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        // check returns true and has already logged out before the dialog is answered.
        val dialog = dialogAfter { assertTrue(SessionExpiryGuard.check(host)) }
        assertFalse(UserSession.isLoggedIn(app))
        dialog.click(BUTTON_POSITIVE)
        assertEquals(LoginActivity::class.java.name, shadowOf(host).nextStartedActivity.component!!.className)
    }
}
