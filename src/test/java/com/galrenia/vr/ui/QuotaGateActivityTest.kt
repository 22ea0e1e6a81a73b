/*
 * Checks the two quota gate dialogs reached through QuotaGate.startPlayerOrPrompt. A guest who has
 * used up the allowance is sent to login. A logged-in user at the server limit gets an invite
 * dialog that either copies the link or shares it. playAndOpenGate acts like the list screen: it
 * asks to play, checks the player was refused, and launches the gate from the intent that was
 * captured. Each dialog is picked up from the call that opens it, and each button is expected to
 * finish the gate.
 */
package com.galrenia.vr.ui

import android.app.Activity
import android.content.ClipboardManager
import android.content.DialogInterface.BUTTON_NEUTRAL
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import com.galrenia.vr.R
import com.galrenia.vr.StandInTest
import com.galrenia.vr.account.PlayQuotaLocal
import com.galrenia.vr.account.ServerApi
import com.galrenia.vr.util.QuotaGate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class QuotaGateActivityTest : StandInTest() {
    /** 像列表页那样请求播放，返回被拉起的额度拦截页 */
    private fun playAndOpenGate(): QuotaGateActivity {
        val list = Robolectric.buildActivity(Activity::class.java).setup().get()
        // A false result means the player was refused and the gate intent was started instead.
        assertFalse(QuotaGate.startPlayerOrPrompt(list, Intent("play")))
        val gate = shadowOf(list).nextStartedActivity
        // Builds the gate from the captured intent, so the mode extra set by QuotaGate reaches it.
        return Robolectric.buildActivity(QuotaGateActivity::class.java, gate).setup().get()
    }

    @Test fun loginModeLeadsToLogin() {
        // Uses the whole guest allowance, so the gate opens in login mode.
        PlayQuotaLocal.addGuestUsedSeconds(app, PlayQuotaLocal.GUEST_DAILY_LIMIT_SECONDS)
        lateinit var gate: QuotaGateActivity
        val dialog = dialogAfter { gate = playAndOpenGate() }
        assertEquals(gate.getString(R.string.quota_login_msg), dialog.message())
        // The positive button opens LoginActivity and finishes the gate.
        dialog.click(BUTTON_POSITIVE)
        assertEquals(LoginActivity::class.java.name, shadowOf(gate).nextStartedActivity.component!!.className)
        assertTrue(gate.isFinishing)
    }

    @Test fun vipModeInviteDialogCopiesAndShares() {
        // Sets a 600-s limit that the heartbeat below uses up.
        server.dailyLimitSeconds = 600
        server.addUser("13700000001", "secret1")
        val token = logIn("13700000001", "secret1")
        // 播放器的心跳把服务端额度写回本地
        val beat = ServerApi.heartbeat(token, 600)
        // Copies that answer into local storage, which is where QuotaGate looks when deciding.
        PlayQuotaLocal.saveServerQuota(app, beat.todayUsedSeconds, beat.dailyLimitSeconds)
        val code = server.user("13700000001")!!.inviteCode
        // The invite dialog must show this link built from the server URL and the user's code.
        val link = "${server.url}/invite?code=$code"

        // Runs once with each invite action: first copy, then share. Each pass opens a new gate.
        for (share in listOf(false, true)) {
            lateinit var gate: QuotaGateActivity
            val vipDialog = dialogAfter { gate = playAndOpenGate() }
            assertEquals(gate.getString(R.string.quota_vip_msg), vipDialog.message())
            // The neutral button of the VIP dialog opens the invite dialog.
            val invite = dialogAfter { vipDialog.click(BUTTON_NEUTRAL) }
            assertTrue(invite.message().contains(gate.getString(R.string.invite_link_fmt, link)))
            invite.click(if (share) BUTTON_NEUTRAL else BUTTON_POSITIVE)
            if (share) {
                val chooser = shadowOf(gate).nextStartedActivity
                // Sharing starts a chooser, and the send intent inside it carries the formatted
                // text with the code and the link.
                val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
                assertEquals(gate.getString(R.string.invite_share_text_fmt, code, link), send.getStringExtra(Intent.EXTRA_TEXT))
            } else {
                val clip = app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!
                // Copying puts just the link on the clipboard.
                assertEquals(link, clip.getItemAt(0).text.toString())
            }
            // Both actions finish the gate.
            assertTrue(gate.isFinishing)
        }
    }
}
