/*
 * Tests the SMB side of NetworkActivity: the subnet scan, connecting to a host and the login
 * dialog. They run against Samba servers on loopback addresses and also call the result callback
 * classes directly. The password server starts once for the class through the shell script, and
 * each test gets a fresh guest share directory. setWifiAddress makes the activity see a 127.0.0.x
 * Wi-Fi address, so scanning stays on loopback. waitFor pumps the main looper until background
 * work shows up in the path text or other state. Outcomes are read from tvCurrentPath, toasts, the
 * latest dialog and the next started activity's intent.
 */
package com.galrenia.vr.ui

import android.content.Context
import android.net.wifi.WifiManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.galrenia.vr.R
import com.galrenia.vr.smb.SambaTestServer
import com.galrenia.vr.smb.SmbIntents
import com.galrenia.vr.smb.SmbNetworkException
import java.net.InetAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWifiInfo

/**
 * 网络页（SMB）：扫描、连接、登录。服务器全在本机回环上：tools/samba-test.sh 的访客服务器 127.0.0.1，
 * tools/samba-test.sh auth 的需密码服务器 127.0.0.3；Wi-Fi 地址由测试设为 127.0.0.x，扫描只碰回环。
 */
@RunWith(RobolectricTestRunner::class)
class NetworkActivityTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun startAuthServer() {
            // A nonzero exit status fails the whole class before any test runs; inheritIO puts the
            // script's output in the test log.
            assertEquals(0, ProcessBuilder("bash", "tools/samba-test.sh", "start", "auth").inheritIO().start().waitFor())
        }
    }

    @Before
    fun startGuestServerAndForgetLogins() {
        // Runs before every test, so each test starts with a fresh guest share directory.
        SambaTestServer.freshFolder(SambaTestServer.guestDir)
    }

    /**
     * The WifiManager shadow returns this connection info, so the activity reads ip as its Wi-Fi
     * address.
     */
    private fun setWifiAddress(ip: String) {
        val info = ShadowWifiInfo.newInstance()
        shadowOf(info).setInetAddress(InetAddress.getByName(ip))
        val wifi = RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE) as WifiManager
        shadowOf(wifi).setConnectionInfo(info)
    }

    private fun launch() = Robolectric.buildActivity(NetworkActivity::class.java).setup().get()

    /**
     * Checks the condition first, so one already true returns at once. Otherwise it sleeps so
     * background threads can work, then runs the main-looper tasks that are due. It fails with the
     * given label after 40 seconds.
     */
    private fun waitFor(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 40_000
        while (!condition()) {
            assertTrue("timed out: $what", System.currentTimeMillis() < deadline)
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /**
     * The result arrives asynchronously, so callers then wait on the path text or a toast.
     */
    private fun NetworkActivity.connectTo(ip: String) {
        binding.etManualIp.setText(ip)
        binding.btnConnectManual.performClick()
    }

    private fun NetworkActivity.waitForPathText(text: String) =
        waitFor(text) { binding.tvCurrentPath.text.toString() == text }

    /**
     * Collects descendants of the given type, not the receiver itself, in layout order; the login
     * test relies on that order to destructure user, password and domain.
     */
    private fun <T : View> ViewGroup.all(type: Class<T>): List<T> = (0 until childCount).flatMap {
        val child = getChildAt(it)
        (if (type.isInstance(child)) listOf(type.cast(child)!!) else emptyList()) +
            ((child as? ViewGroup)?.all(type) ?: emptyList())
    }

    @Test
    fun scanFindsTheLoopbackSmbHostOnlyWhenWifiReportsAnAddress() {
        val activity = launch()
        // 没有 Wi-Fi 地址：不扫描
        assertEquals(activity.getString(R.string.network_no_wifi), activity.binding.tvCurrentPath.text.toString())
        assertEquals(0, activity.adapter.itemCount)

        setWifiAddress("127.0.0.77")
        activity.binding.btnRescan.performClick()
        // Rescanning while a scan runs bumps scanId by one, so results tagged with the first
        // scan's id are ignored from then on.
        val firstScan = activity.scanId.get()
        activity.binding.btnRescan.performClick() // 重扫取代正在进行的一轮
        assertEquals(firstScan + 1, activity.scanId.get())
        waitFor("scan end") { activity.binding.progressBar.visibility == View.GONE }
        val found = (0 until activity.adapter.itemCount).map {
            // Each item is bound into a fresh holder rather than read from the laid-out list, so
            // every host is checked even if it is off-screen.
            val holder = activity.adapter.createViewHolder(activity.binding.recyclerViewDevices, 0)
            activity.adapter.bindViewHolder(holder, it)
            holder.tvName.text.toString()
        }
        // Both loopback servers must be found. The size check against the set fails if a host is
        // listed twice, such as one reported by both the superseded and the current scan.
        assertTrue(found.toString(), "127.0.0.1" in found && "127.0.0.3" in found)
        assertEquals(found.size, found.toSet().size)
        assertTrue(found.all { it.startsWith("127.0.0.") })
        // The done message must count exactly the hosts in the list.
        assertEquals(activity.getString(R.string.network_scan_done_fmt, found.size), activity.binding.tvCurrentPath.text.toString())
    }

    @Test
    fun connectOpensTheBrowserOrShowsWhyNot() {
        val activity = launch()
        // 连上（访客）：打开 SMB 浏览页
        activity.connectTo("127.0.0.1")
        activity.waitForPathText(activity.getString(R.string.l18n_network_connected_fmt, "127.0.0.1"))
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(SmbBrowserActivity::class.java.name, intent.component!!.className)
        assertEquals("127.0.0.1", intent.getStringExtra(SmbIntents.EXTRA_HOST))
        // A guest connection passes an empty user to the browser.
        assertEquals("", intent.getStringExtra(SmbIntents.EXTRA_USER))

        // 网络错误：445 端口无人应答
        activity.connectTo("127.0.0.9")
        waitFor("network error") { activity.binding.tvCurrentPath.text.startsWith(activity.getString(R.string.l18n_network_error_fmt, "")) }
        assertEquals(activity.binding.tvCurrentPath.text.toString(), ShadowToast.getTextOfLatestToast())

        // 需要密码：访客与匿名被拒，标出主机并弹出登录框
        activity.connectTo("127.0.0.3")
        activity.waitForPathText(activity.getString(R.string.network_needs_auth_fmt, "127.0.0.3"))
        // The host is marked as needing login, and no browser starts while the login dialog waits.
        assertTrue("127.0.0.3" in activity.authNeededHosts)
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        assertEquals(null, shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun loginDialogKeepsOnWrongPasswordAndOpensTheBrowserOnTheRightOne() {
        val activity = launch()
        activity.connectTo("127.0.0.3")
        activity.waitForPathText(activity.getString(R.string.network_needs_auth_fmt, "127.0.0.3"))
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val form = dialog.window!!.decorView as ViewGroup
        // Relies on the user, password and domain fields coming first in that order.
        val (user, password, domain) = form.all(EditText::class.java)
        val positive = dialog.getButton(AlertDialog.BUTTON_POSITIVE)

        user.setText("smbtest")
        password.setText("wrong")
        positive.performClick()
        // The positive button is disabled while a login attempt runs. Its coming back enabled
        // marks the end of the failed attempt, with the dialog still open.
        waitFor("auth failed") { positive.isEnabled }
        assertEquals(activity.getString(R.string.l18n_network_auth_wrong), ShadowToast.getTextOfLatestToast())
        assertTrue(dialog.isShowing)

        password.setText("smbtest-pw")
        domain.setText("WORKGROUP")
        // Ticks the dialog's only checkbox; the reconnect at the end relies on this saved account.
        form.all(CheckBox::class.java).single().isChecked = true
        positive.performClick()
        waitFor("login") { !dialog.isShowing }
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals("127.0.0.3", intent.getStringExtra(SmbIntents.EXTRA_HOST))
        assertEquals("smbtest", intent.getStringExtra(SmbIntents.EXTRA_USER))
        assertEquals("smbtest-pw", intent.getStringExtra(SmbIntents.EXTRA_PASSWORD))
        assertEquals("WORKGROUP", intent.getStringExtra(SmbIntents.EXTRA_DOMAIN))
        // A successful login removes the host from authNeededHosts.
        assertFalse("127.0.0.3" in activity.authNeededHosts)

        // 记住的账号：再连时访客被拒后直接用它
        activity.connectTo("127.0.0.3")
        activity.waitForPathText(activity.getString(R.string.l18n_network_connected_fmt, "127.0.0.3"))
        // Reconnecting goes straight to the browser with the saved user, and no dialog is needed.
        assertEquals("smbtest", shadowOf(activity).nextStartedActivity.getStringExtra(SmbIntents.EXTRA_USER))
    }

    @Test
    fun staleScanResultsAreDropped() {
        val activity = launch()
        // Advancing scanId directly makes current - 1 the id of a superseded scan. That scan's
        // found, progress and finish callbacks must change neither the list nor the path text.
        val current = activity.scanId.incrementAndGet()
        activity.binding.tvCurrentPath.text = "scanning"
        ScanSegmentFound(activity, current - 1, "127.0.0.5")()
        ScanSegmentProgress(activity, current - 1, "127.0.0", 9)()
        StartScanFinish(activity, current - 1)()
        assertEquals(0, activity.adapter.itemCount)
        assertEquals("scanning", activity.binding.tvCurrentPath.text.toString())

        // With the current id, a host reported twice is added once.
        ScanSegmentFound(activity, current, "127.0.0.5")()
        ScanSegmentFound(activity, current, "127.0.0.5")()
        assertEquals(1, activity.adapter.itemCount)
        // Once canceled is set, even current-id results are ignored.
        activity.canceled = true
        ScanSegmentFound(activity, current, "127.0.0.6")()
        assertEquals(1, activity.adapter.itemCount)
    }

    @Test
    fun failedOutcomesFallBackToTheirOwnMessageAndFreeTheConnectButton() {
        val activity = launch()
        // The error callback must re-enable this button and reset its text to l18n_connect.
        val button = Button(activity).apply { isEnabled = false }
        // An exception without a message falls back to l18n_unknown_error inside the
        // connect-failed format.
        NetworkActivityAttemptLoginConnectError(button, activity, Exception())()
        assertTrue(button.isEnabled)
        assertEquals(activity.getString(R.string.l18n_connect), button.text.toString())
        assertEquals(
            activity.getString(R.string.l18n_network_connect_failed_fmt, activity.getString(R.string.l18n_unknown_error)),
            ShadowToast.getTextOfLatestToast(),
        )
        // On a general host failure the path text repeats the toast; a network failure puts the
        // exception message into l18n_network_error_fmt.
        NetworkActivityConnectToHostFailed(activity, "127.0.0.9", Exception())()
        assertEquals(ShadowToast.getTextOfLatestToast(), activity.binding.tvCurrentPath.text.toString())
        NetworkActivityConnectToHostNetworkFailed(activity, "127.0.0.9", SmbNetworkException("x"))()
        assertEquals(activity.getString(R.string.l18n_network_error_fmt, "x"), ShadowToast.getTextOfLatestToast())
    }
}
