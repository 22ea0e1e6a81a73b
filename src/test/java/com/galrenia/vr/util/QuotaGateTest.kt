/*
 * Checks how QuotaGate.mode chooses NONE, LOGIN or VIP from the state stored by UserSession and
 * PlayQuotaLocal, and that startPlayerOrPrompt starts the player intent when nothing blocks
 * playback; each test stores its state before it reads the mode.
 */
package com.galrenia.vr.util

import android.app.Activity
import android.content.Intent
import com.galrenia.vr.account.PlayQuotaLocal
import com.galrenia.vr.account.ServerApi
import com.galrenia.vr.account.UserSession
import com.galrenia.vr.util.QuotaGate.Mode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class QuotaGateTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Stores a login and then user info with the given VIP flag; the first test shows that user
     * info without a login does not count as a member.
     */
    private fun member(vip: Boolean) {
        UserSession.saveLogin(app, ServerApi.AuthData(1, "t", "13800000000"))
        UserSession.saveUserInfo(app, ServerApi.UserInfo(1, "13800000000", "ACTIVE", if (vip) "MONTH" else "NONE",
            null, vip, 0, 600, false, null, null))
    }

    @Test fun guestsAreGatedByTheLocalLimitOnly() {
        PlayQuotaLocal.addGuestUsedSeconds(app, PlayQuotaLocal.GUEST_DAILY_LIMIT_SECONDS - 1)
        assertEquals(Mode.NONE, QuotaGate.mode(app))
        PlayQuotaLocal.addGuestUsedSeconds(app, 1)
        // a VIP flag left without a login does not count
        UserSession.saveUserInfo(app, ServerApi.UserInfo(1, "", "ACTIVE", "FOREVER", null, true, 0, 0, false, null, null))
        assertEquals(Mode.LOGIN, QuotaGate.mode(app))
    }

    @Test fun membersAreGatedByTheServerLimitUnlessVip() {
        // The guest allowance is spent first, so every NONE after this has to come from the
        // logged-in path: 599 of 600 server seconds still passes, 600 of 600 gives VIP, and a VIP
        // member passes even at 600.
        PlayQuotaLocal.addGuestUsedSeconds(app, PlayQuotaLocal.GUEST_DAILY_LIMIT_SECONDS)
        member(vip = false)
        PlayQuotaLocal.saveServerQuota(app, 599, 600)
        assertEquals(Mode.NONE, QuotaGate.mode(app))
        PlayQuotaLocal.saveServerQuota(app, 600, 600)
        assertEquals(Mode.VIP, QuotaGate.mode(app))
        member(vip = true)
        assertEquals(Mode.NONE, QuotaGate.mode(app))

        val list = Robolectric.buildActivity(Activity::class.java).setup().get()
        assertTrue(QuotaGate.startPlayerOrPrompt(list, Intent("play")))
        assertEquals("play", shadowOf(list).nextStartedActivity.action)
    }
}
