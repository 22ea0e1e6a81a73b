/*
 * Checks that the local play-quota store counts guest seconds and keeps a server quota, and that
 * both reset on a new day. The test first drives both limits to reached, then moves the stored
 * dates of the two records to a past day. It then expects every reader to report a fresh day.
 */
package com.galrenia.vr.account

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PlayQuotaLocalTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun guestAndServerQuotaRollOverToANewDay() {
        // Adding 400 guest seconds returns 300, not the 400 passed in, and the guest limit then
        // counts as reached.
        assertEquals(300, PlayQuotaLocal.addGuestUsedSeconds(app, 400))
        assertTrue(PlayQuotaLocal.isGuestLimitReached(app))
        // With 700 as the first figure and 600 as the second, the server limit counts as reached.
        PlayQuotaLocal.saveServerQuota(app, 700, 600)
        assertTrue(PlayQuotaLocal.isServerLimitReached(app))
        // 记录停在昨天：次日读到的是新一天的额度
        app.getSharedPreferences("play_quota_local", Context.MODE_PRIVATE).edit()
            .putString("guest_date", "2000-01-01").putString("server_date", "2000-01-01").commit()
        // Because the stored day no longer matches today, the used seconds read as 0 and the
        // server limit falls back to its default.
        assertEquals(0, PlayQuotaLocal.guestUsedSeconds(app))
        assertFalse(PlayQuotaLocal.isGuestLimitReached(app))
        assertEquals(0, PlayQuotaLocal.serverUsedSeconds(app))
        assertEquals(PlayQuotaLocal.DEFAULT_SERVER_DAILY_LIMIT_SECONDS, PlayQuotaLocal.serverDailyLimitSeconds(app))
    }
}
