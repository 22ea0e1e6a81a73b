/*
 * Shared setup for account tests. Each test gets a fresh AccountServer whose URL is published
 * through ServerApi.SERVER_PROPERTY, and the property is cleared again afterwards. The helpers
 * poll the main looper while background work finishes, capture the next toast or dialog, log in
 * directly through ServerApi, and drive views by id.
 */
package com.galrenia.vr

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.galrenia.vr.account.ServerApi
import com.galrenia.vr.account.UserSession
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import stubs.AccountServer

/** 账号类测试的公共部分：每个测试在空闲回环端口上启动替身服务，并让 App 指向它。 */
abstract class StandInTest {
    lateinit var server: AccountServer
    val app get() = RuntimeEnvironment.getApplication()

    @Before fun startStandIn() {
        server = AccountServer.start()
        System.setProperty(ServerApi.SERVER_PROPERTY, server.url)
    }

    @After fun stopStandIn() {
        server.close()
        System.clearProperty(ServerApi.SERVER_PROPERTY)
    }

    /** App 的网络请求在后台线程里跑：一边处理主线程消息一边等 */
    fun waitFor(cond: () -> Boolean) {
        // Runs at most 500 rounds with a 20 ms sleep each, about 10 seconds, before the test
        // fails.
        repeat(500) {
            // Idling the main looper runs callbacks posted from background threads before the
            // condition is checked.
            ShadowLooper.idleMainLooper()
            if (cond()) return
            Thread.sleep(20)
        }
        fail("timed out")
    }

    /** 执行 action 并等到下一条 Toast，返回其文字 */
    fun toastAfter(action: () -> Unit): String {
        val shown = ShadowToast.shownToastCount()
        action()
        waitFor { ShadowToast.shownToastCount() > shown }
        return ShadowToast.getTextOfLatestToast().toString()
    }

    /** 执行 action 并等到一个新的对话框出现 */
    fun dialogAfter(action: () -> Unit): AlertDialog {
        // Compares by identity with the dialog present before the action, so a dialog that was
        // already open is not taken as the new one.
        val before = ShadowDialog.getLatestDialog()
        action()
        waitFor { ShadowDialog.getLatestDialog().let { it != null && it !== before && it.isShowing } }
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    fun logIn(phone: String, password: String): String {
        val auth = ServerApi.login(phone, password)
        UserSession.saveLogin(app, auth)
        // Stores the session as a real login would: the auth result first, then the profile
        // fetched with its token.
        UserSession.saveUserInfo(app, ServerApi.me(auth.token))
        return auth.token
    }

    fun Activity.type(id: Int, text: String) = findViewById<EditText>(id)!!.setText(text)
    fun Activity.click(id: Int) = findViewById<View>(id)!!.performClick()
    fun Activity.text(id: Int) = findViewById<TextView>(id)!!.text.toString()
    fun AlertDialog.message() = findViewById<TextView>(android.R.id.message)!!.text.toString()
    /**
     * Idling after the click lets work the button posts, such as dismissal, run before the helper
     * returns.
     */
    fun AlertDialog.click(which: Int) { getButton(which).performClick(); ShadowLooper.idleMainLooper() }
    fun AlertDialog.editText(): EditText = findIn(window!!.decorView)!!

    /**
     * Searches the view tree depth-first and returns the first EditText found, or null.
     */
    private fun findIn(v: View): EditText? = v as? EditText
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { findIn(g.getChildAt(it)) } }
}
