package com.galrenia.vr.ui

import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import com.galrenia.vr.R
import com.galrenia.vr.StandInTest
import com.galrenia.vr.account.UserSession
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class VipActivityTest : StandInTest() {
    @Test fun memberStatusBuyAndRedeem() {
        server.addUser("13900000001", "secret1")
        logIn("13900000001", "secret1")
        // 会员在别处开通：页面先显示会话里的非会员，再从服务端刷新
        server.user("13900000001")!!.apply { vipType = "MONTH"; vipExpireAt = System.currentTimeMillis() + 86_400_000L * 10 }
        val a = Robolectric.buildActivity(VipActivity::class.java).setup().get()
        assertEquals(a.getString(R.string.vip_status_logged_in_fmt, "139****0001"), a.text(R.id.tvLoginStatus))
        waitFor { a.text(R.id.tvMemberType) == a.getString(R.string.vip_type_month) }
        assertEquals(a.getString(R.string.vip_btn_renew), a.text(R.id.btnBuyDay))

        dialogAfter { a.click(R.id.btnBuyMonth) }.click(BUTTON_POSITIVE)
        val shop = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, shop.action)
        assertEquals("https://shop.example/store/vip", shop.dataString)

        val redeem = dialogAfter { a.click(R.id.btnRedeemCard) }
        redeem.editText().setText("GN-BOUGHT-NOWHERE")
        assertEquals("卡密无效或已使用", toastAfter { redeem.click(BUTTON_POSITIVE) })
        assertTrue(redeem.isShowing)
        server.makeCardValid("GN-FOREVER-1", "FOREVER")
        redeem.editText().setText("GN-FOREVER-1")
        val done = dialogAfter { redeem.click(BUTTON_POSITIVE) }
        assertEquals(a.getString(R.string.vip_redeem_success_forever), done.message())
        assertEquals(a.getString(R.string.vip_member_forever), a.text(R.id.tvMemberType))
        assertEquals("FOREVER", UserSession.vipType(app))
    }
}
