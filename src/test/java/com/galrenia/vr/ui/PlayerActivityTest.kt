/*
 * Drives PlayerActivity end to end under Robolectric, covering controls, queue navigation,
 * position and view-state memory, subtitles, quotas and the virtual mouse. Each test writes silent
 * WAV files into the cache directory, and usually sets PlaybackQueue the way the list screen
 * would, then launches the activity with a "video_uri" extra. Playback time comes from the main
 * looper clock, so the tests move it forward with idleFor or waitFor instead of sleeping. Quota
 * tests start an AccountServer, point ServerApi at it through a system property, and log in before
 * opening the player. tearDown closes that server and clears the property so later tests do not
 * reach it.
 */
package com.galrenia.vr.ui

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import com.galrenia.vr.R
import com.galrenia.vr.account.PlayQuotaLocal
import com.galrenia.vr.account.ServerApi
import com.galrenia.vr.account.UserSession
import com.galrenia.vr.net.WebDavTestServer
import com.galrenia.vr.playback.PlayItem
import com.galrenia.vr.playback.PlaybackQueue
import com.galrenia.vr.playback.SmoothPlayback
import com.galrenia.vr.settings.VrSettings
import com.galrenia.vr.util.PlaybackPositionStore
import com.galrenia.vr.util.QuotaGate
import com.galrenia.vr.vr.VrRendererView
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import stubs.AccountServer

/** 播放页各项功能：像列表页一样设好队列再以 "video_uri" 启动；Robolectric 下能真实播放静音 WAV。 */
@RunWith(RobolectricTestRunner::class)
class PlayerActivityTest {
    /**
     * The Robolectric application, shared by every helper for cache files and settings.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Set only by loggedInUser, so that tearDown can close the server even when a test fails.
     */
    private var server: AccountServer? = null
    @After
    fun tearDown() {
        server?.close()
        System.clearProperty(ServerApi.SERVER_PROPERTY)
    }

    /**
     * 静音 WAV，8 kHz 单声道。默认 μ-law：Robolectric 下没有它的解码器，播放器不启用渲染器，
     * 进度按主线程时钟走；pcm = true 时是 16 位 PCM（有一条可选音轨，但一写入就算播完）。
     */
    private fun wav(name: String, seconds: Int = 60, pcm: Boolean = false): String {
        // Bytes per sample: 2 for 16-bit PCM and 1 for μ-law.
        val bytes = if (pcm) 2 else 1
        // For 60 s of μ-law this is 8000 × 1 × 60 = 480,000 bytes of data.
        val data = 8000 * bytes * seconds
        // A 44-byte RIFF header followed by zeroed sample data. WAV fields are little-endian.
        val b = ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN)
        // RIFF size is 36 + data, which is the file length minus the 8-byte RIFF tag and size.
        // Format tag 1 is PCM and 7 is μ-law, with one channel at 8000 Hz. Byte rate is 8000 ×
        // bytes, block align is bytes, and bits per sample is 8 × bytes.
        b.put("RIFF".toByteArray()).putInt(36 + data).put("WAVEfmt ".toByteArray()).putInt(16)
            .putShort(if (pcm) 1 else 7).putShort(1).putInt(8000).putInt(8000 * bytes)
            .putShort(bytes.toShort()).putShort((8 * bytes).toShort())
            .put("data".toByteArray()).putInt(data)
        return Uri.fromFile(File(app.cacheDir, name).apply { writeBytes(b.array()) }).toString()
    }

    /** 主线程时钟每步前进 100 ms（播放器内部按它计时），直到条件成立。 */
    private fun waitFor(what: () -> Boolean) {
        // The 10 s cap is wall-clock time, not looper time, so a condition that never holds fails
        // the test instead of hanging it.
        val end = System.currentTimeMillis() + 10_000
        while (!what() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            // The short real sleep lets work on background threads, such as loading and HTTP, make
            // progress between looper steps.
            Thread.sleep(5)
        }
        // Asserts again after the loop, so that reaching the timeout fails the test.
        assertTrue(what())
    }

    private fun open(uri: String, title: String? = null): ActivityController<PlayerActivity> {
        val intent = Intent(app, PlayerActivity::class.java).putExtra("video_uri", uri)
        if (title != null) intent.putExtra("extra_video_title", title)
        // setup() runs create, start and resume, so the player already exists when the call
        // returns.
        return Robolectric.buildActivity(PlayerActivity::class.java, intent).setup()
    }

    /**
     * Double !! makes a test fail at once if the view or its player is missing.
     */
    private val Activity.player get() = findViewById<PlayerView>(R.id.playerView)!!.player!!
    private val Activity.uri get() = player.currentMediaItem!!.localConfiguration!!.uri.toString()
    private fun Activity.text(id: Int) = findViewById<TextView>(id)!!.text.toString()
    private fun Activity.visible(id: Int) = findViewById<View>(id)!!.visibility == View.VISIBLE
    private fun Activity.click(id: Int) = assertTrue(findViewById<View>(id)!!.performClick())
    private fun Activity.ready() = waitFor { player.playbackState == Player.STATE_READY }
    /**
     * Touches go to the decor view, so they pass through the activity's own gesture handling. The
     * default x of 100 stays fixed unless a test moves it.
     */
    private fun Activity.touch(action: Int, y: Float, x: Float = 100f) =
        window.decorView.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0))
    private val Activity.vr get() = findViewById<VrRendererView>(R.id.vrView)!!
    /**
     * Clicks a row of the most recently shown AlertDialog list. Each pick acts on whatever dialog
     * the previous pick opened.
     */
    private fun pick(index: Int) = latestDialog().listView.performItemClick(null, index, 0)
    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog
    /**
     * Depth-first search for the first TextView whose text matches exactly. It returns null when
     * nothing matches.
     */
    private fun View.find(text: String): View? = when {
        this is TextView && this.text.toString() == text -> this
        this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).find(text) }
        else -> null
    }

    @Test
    fun opensTheClickedItemWithItsTitleOrAloneWhenNotInTheQueue() {
        val a = wav("a.wav", 1); val b = wav("b.wav", 1)
        // Index 1 is preselected, so opening b must keep the queue and use b's title.
        PlaybackQueue.setPlaylist(listOf(PlayItem(a, "A"), PlayItem(b, "B")), 1)
        val act = open(b).get()
        assertEquals(b, act.uri)
        assertEquals("B", act.text(R.id.tvTitle))
        assertEquals(1, PlaybackQueue.currentIndex)
        val other = wav("Other Clip.wav", 1)
        // This URI is not in the queue, so the queue is replaced by a one-item list holding it.
        val act2 = open(other).get()
        assertEquals(listOf(other), PlaybackQueue.items.map { it.uri })
        // With no title extra, the title falls back to the file name.
        assertEquals("Other Clip.wav", act2.text(R.id.tvTitle))
        // An explicit title extra takes precedence over the file name.
        assertEquals("OTG title", open(other, "OTG title").get().text(R.id.tvTitle))
    }

    @Test
    fun playPauseSeekBarAndSeekSteps() {
        // Seek buttons move by this step, 15 s, in every assertion below.
        VrSettings.setSeekStepSec(app, 15)
        val act = open(wav("a.wav")).get()
        act.ready()
        assertTrue(act.player.playWhenReady)
        assertFalse(act.visible(R.id.loadingSpinner))
        // 跳转后缓冲时转圈，就绪后隐藏
        act.click(R.id.btnSeekForward)
        // A seek leaves the player buffering for a while, and the spinner must show until it is
        // ready again.
        assertTrue(SmoothPlayback.isBuffering(act.player) && act.visible(R.id.loadingSpinner))
        act.ready()
        assertFalse(act.visible(R.id.loadingSpinner))
        act.click(R.id.btnPlayPause)
        assertFalse(act.player.playWhenReady)
        // Advances the looper so that periodic UI updates run before the seek bar is driven.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        val seekBar = act.findViewById<SeekBar>(R.id.seekBar)!!
        val listener = shadowOf(seekBar).onSeekBarChangeListener
        listener.onStartTrackingTouch(seekBar)
        // Progress counts seconds here: 20 means 20 s, so one forward step then gives 35,000 ms.
        seekBar.progress = 20
        listener.onStopTrackingTouch(seekBar)
        act.click(R.id.btnSeekForward)
        assertEquals(35_000L, act.player.currentPosition)
        // Three rewinds go 35 → 20 → 5 → 0. The last one is clamped at zero instead of going
        // negative.
        act.click(R.id.btnRewind); act.click(R.id.btnRewind); act.click(R.id.btnRewind)
        assertEquals(0L, act.player.currentPosition)
        act.click(R.id.btnSeekForward)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        // The time label is refreshed only after the looper advances, which is why the idleFor
        // comes first.
        assertEquals("00:15 / 01:00", act.text(R.id.tvTime))
        act.click(R.id.btnPlayPause)
        assertTrue(act.player.playWhenReady)
    }

    @Test
    fun previousNextAutoAdvanceAndPlayMode() {
        val items = listOf("a", "b", "c").map { PlayItem(wav("$it.wav", 1), it) }
        PlaybackQueue.setPlaylist(items, 0)
        val act = open(items[0].uri).get()
        // At index 0, "previous" is a no-op and does not wrap around.
        act.click(R.id.btnPrevVideo)
        assertEquals(0, PlaybackQueue.currentIndex)
        act.click(R.id.btnNextVideo)
        assertEquals(items[1].uri, act.uri)
        // 顺序播放：b 播完自动播 c
        waitFor { PlaybackQueue.currentIndex == 2 }
        assertEquals(items[2].uri, act.uri)
        // The play mode cycles on each click: first to "single", then to "shuffle". The button
        // label follows the mode.
        act.click(R.id.btnPlayMode)
        assertEquals("single", VrSettings.getPlayMode(app))
        assertEquals("Repeat one", act.text(R.id.btnPlayMode))
        act.click(R.id.btnPlayMode)
        assertEquals("shuffle", VrSettings.getPlayMode(app))
    }

    @Test
    fun playlistDialogRowSelectsTheItem() {
        val items = listOf("a", "b", "c").map { PlayItem(wav("$it.wav"), "Clip $it") }
        PlaybackQueue.setPlaylist(items, 0)
        val act = open(items[0].uri).get()
        act.click(R.id.btnPlaylist)
        val dialog = latestDialog()
        // Playlist rows are labelled "n. title" with 1-based numbering. Clicking one closes the
        // dialog and switches the queue index and the player.
        assertTrue(dialog.window!!.decorView.find("3. Clip c")!!.performClick())
        assertFalse(dialog.isShowing)
        assertEquals(2, PlaybackQueue.currentIndex)
        assertEquals(items[2].uri, act.uri)
        assertEquals("Clip c", act.text(R.id.tvTitle))
    }

    @Test
    fun hlsPlaylistOnTheWebDavServerPlaysItsSegmentsWithTheLogin() {
        val dir = File(WebDavTestServer.root, "hls").apply { mkdirs() }
        // Copies two 1-s WAV files into the served directory as HLS segments.
        for (name in listOf("seg0.wav", "seg1.wav")) File(Uri.parse(wav(name, 1)).path!!).copyTo(File(dir, name), true)
        // A fixed-length (ENDLIST) playlist with two 1-s segments, so the expected duration is
        // 2,000 ms.
        File(dir, "live.m3u8").writeText("#EXTM3U\n#EXT-X-TARGETDURATION:1\n#EXTINF:1.0,\nseg0.wav\n#EXTINF:1.0,\nseg1.wav\n#EXT-X-ENDLIST\n")
        val url = WebDavTestServer.base + "hls/live.m3u8"
        // Credentials go along with the queue, and the player must use them when it fetches the
        // playlist and the segments from the test WebDAV server.
        PlaybackQueue.setPlaylist(listOf(PlayItem(url, "live.m3u8")), 0, PlaybackQueue.Credentials(WebDavTestServer.USER, WebDavTestServer.PASS))
        val act = open(url).get()
        act.ready()
        assertEquals(2_000L, act.player.duration)
        // Reaching the second period past 1 s proves the second segment was fetched with the
        // login.
        waitFor { act.player.currentPeriodIndex == 1 && act.player.currentPosition > 1_000L }
        // The media item still points at the playlist URL and not at a segment.
        assertEquals(url, act.uri)
    }

    @Test
    fun positionIsSavedOnItemChangeAndPauseAndResumed() {
        val items = listOf("a", "b").map { PlayItem(wav("$it.wav"), it) }
        // Stores 12 s of a 60-s duration, so the player must resume there.
        PlaybackPositionStore.save(app, items[0].uri, 12_000, 60_000)
        PlaybackQueue.setPlaylist(items, 0)
        val controller = open(items[0].uri)
        val act = controller.get()
        // The range allows for a little clock advance between opening and the check.
        assertTrue(act.player.currentPosition in 12_000L..12_500L)
        act.ready()
        act.player.seekTo(30_000)
        // Moving to the next item saves the outgoing item's current position, 30 s.
        act.click(R.id.btnNextVideo)
        assertEquals(30_000L, PlaybackPositionStore.getPosition(app, items[0].uri))
        act.ready()
        act.player.seekTo(7_000)
        // The pause lifecycle callback saves the current item's position and also stops playback.
        controller.pause()
        assertEquals(7_000L, PlaybackPositionStore.getPosition(app, items[1].uri))
        assertFalse(act.player.playWhenReady)
    }

    @Test
    fun speedMenuLongPressSpeedAndBrightnessSwipe() {
        val act = open(wav("a.wav")).get()
        act.ready()
        act.click(R.id.btnSpeed)
        // Speed menu row 4 is 1.5×. Both the player and the button label reflect it.
        latestDialog().listView.performItemClick(null, 4, 0)
        assertEquals(1.5f, act.player.playbackParameters.speed)
        assertEquals("1.5x", act.text(R.id.btnSpeed))
        act.touch(MotionEvent.ACTION_DOWN, 300f)
        // Holding for 1 s counts as a long press. Speed switches to the configured long-press
        // speed and the badge appears.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(VrSettings.getLongPressSpeed(app), act.player.playbackParameters.speed)
        assertTrue(act.visible(R.id.tvSpeedBadge))
        // Releasing restores the speed chosen before the press, 1.5×, not 1×.
        act.touch(MotionEvent.ACTION_UP, 300f)
        assertEquals(1.5f, act.player.playbackParameters.speed)
        assertFalse(act.visible(R.id.tvSpeedBadge))
        act.touch(MotionEvent.ACTION_DOWN, 300f)
        // An upward drag of 150 px, from 300 to 150, adjusts brightness and shows the indicator.
        act.touch(MotionEvent.ACTION_MOVE, 250f)
        act.touch(MotionEvent.ACTION_MOVE, 150f)
        assertTrue(act.visible(R.id.brightnessIndicator))
        act.touch(MotionEvent.ACTION_UP, 150f)
        // On release, brightness is saved and applied to the window, so both values must match.
        val saved = VrSettings.getBrightness(app)
        assertTrue(saved > 0.5f)
        assertEquals(saved, act.window.attributes.screenBrightness)
    }

    @Test
    fun controlsTapAutoHideLockOrientationAudioTrackAndBack() {
        // The stored alpha is applied to the bottom panel when the activity opens.
        VrSettings.setPlayerControlsAlpha(app, 0.5f)
        val act = open(wav("a.wav")).get()
        act.ready()
        assertEquals(0.5f, act.findViewById<View>(R.id.bottomPanel)!!.alpha)
        assertTrue(act.visible(R.id.topBar))
        // After 5 s without input, both bars are hidden.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertFalse(act.visible(R.id.topBar) || act.visible(R.id.bottomPanel))
        act.touch(MotionEvent.ACTION_DOWN, 300f); act.touch(MotionEvent.ACTION_UP, 300f)
        assertTrue(act.visible(R.id.topBar) && act.visible(R.id.bottomPanel))
        act.click(R.id.btnLock)
        assertFalse(act.visible(R.id.topBar))
        assertTrue(act.visible(R.id.btnUnlock))
        assertEquals("Screen locked", act.text(R.id.tvHint))
        // While locked, a tap does not bring the bars back. Only the unlock button does.
        act.touch(MotionEvent.ACTION_DOWN, 300f); act.touch(MotionEvent.ACTION_UP, 300f)
        assertFalse(act.visible(R.id.topBar))
        act.click(R.id.btnUnlock)
        assertTrue(act.visible(R.id.topBar))
        act.click(R.id.btnOrientation)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, act.requestedOrientation)
        act.click(R.id.btnAudioTrack)
        // The μ-law file has no decoder here, so there are no tracks and only a hint is shown.
        assertEquals("No audio tracks to switch", act.text(R.id.tvHint))
        act.click(R.id.btnBack)
        assertTrue(act.isFinishing)
        // The PCM variant does expose one audio track, so the track dialog has something to list.
        val pcm = open(wav("b.wav", pcm = true)).get()
        // PCM 一写入就算播完：等音轨出现即可，不等 READY
        waitFor { !pcm.player.currentTracks.isEmpty }
        pcm.click(R.id.btnAudioTrack)
        val dialog = latestDialog()
        assertEquals(1, dialog.listView.count)
        assertTrue(dialog.listView.adapter.getItem(0).toString().startsWith("Track 1"))
        dialog.listView.performItemClick(null, 0, 0)
        // Picking the track adds one override to the track selection parameters.
        assertEquals(1, pcm.player.trackSelectionParameters.overrides.size)
    }

    @Test
    fun guestAtTheLimitIsPausedAndSentToLogin() {
        // Leaves 2 s of the guest allowance, so playback stops shortly after it starts.
        PlayQuotaLocal.addGuestUsedSeconds(app, PlayQuotaLocal.GUEST_DAILY_LIMIT_SECONDS - 2)
        val act = open(wav("a.wav")).get()
        waitFor { !act.player.playWhenReady }
        assertTrue(PlayQuotaLocal.isGuestLimitReached(app))
        val gate = shadowOf(act).nextStartedActivity
        // At the limit, the player pauses and starts the quota gate in LOGIN mode.
        assertEquals(QuotaGateActivity::class.java.name, gate.component!!.className)
        assertEquals("LOGIN", gate.getStringExtra(QuotaGateActivity.EXTRA_MODE))
    }

    /**
     * Logs in against a fresh AccountServer with the given daily limit, optionally reports prior
     * use, and stores the session. Tests call it before opening the player.
     */
    private fun loggedInUser(limit: Int, usedBefore: Int): String {
        val s = AccountServer.start().also { server = it }
        // ServerApi reads this property to find the server. tearDown clears it.
        System.setProperty(ServerApi.SERVER_PROPERTY, s.url)
        s.dailyLimitSeconds = limit
        s.addUser("13800000001", "secret1")
        val auth = ServerApi.login("13800000001", "secret1")
        // A usage value of 0 sends no heartbeat.
        if (usedBefore > 0) ServerApi.heartbeat(auth.token, usedBefore)
        UserSession.saveLogin(app, auth)
        // Stores the user info fetched after any prior heartbeat, so the local snapshot holds that
        // usage.
        UserSession.saveUserInfo(app, ServerApi.me(auth.token))
        return auth.token
    }

    @Test
    fun loggedInPlayTimeReachesTheServerAndStopsAtItsLimit() {
        val token = loggedInUser(limit = 40, usedBefore = 0)
        // Used time then stands at 15 of 40 s.
        ServerApi.heartbeat(token, 15) // 别的设备播的，本机快照里没有：由心跳的回答来停
        // "single" repeats the 5-s clip, so playback continues until the quota stops it.
        VrSettings.setPlayMode(app, "single")
        val act = open(wav("a.wav", 5)).get()
        waitFor { !act.player.playWhenReady }
        // At least 30 s of local play must have reached the server on top of the 15 s.
        assertTrue(ServerApi.me(token).todayUsedSeconds >= 45)
        assertTrue(PlayQuotaLocal.isServerLimitReached(app))
        val gate = shadowOf(act).nextStartedActivity
        assertEquals("VIP", gate.getStringExtra(QuotaGateActivity.EXTRA_MODE))
    }

    @Test
    fun loggedInUserIsStoppedAtTheStoredLimitEvenWithTheServerUnreachable() {
        // Leaves 10 s, and the server is closed before playback, so only the stored quota can stop
        // it.
        loggedInUser(limit = 60, usedBefore = 50)
        server!!.close()
        val act = open(wav("a.wav")).get()
        waitFor { !act.player.playWhenReady }
        // Stopping near 10 s shows the local count enforces the stored limit without a heartbeat
        // answer.
        assertTrue(act.player.currentPosition in 9_000L..12_000L)
        assertEquals("VIP", shadowOf(act).nextStartedActivity.getStringExtra(QuotaGateActivity.EXTRA_MODE))
        // 再按播放：立刻又停在会员引导
        val stoppedAt = act.player.currentPosition
        act.click(R.id.btnPlayPause)
        waitFor { !act.player.playWhenReady }
        // Resuming at the limit stops again within 2 s and shows the VIP gate again.
        assertTrue(act.player.currentPosition - stoppedAt <= 2_000L)
        assertEquals("VIP", shadowOf(act).nextStartedActivity.getStringExtra(QuotaGateActivity.EXTRA_MODE))
    }

    @Test
    fun aUserBannedWhilePlayingIsLoggedOutAtTheNextHeartbeat() {
        loggedInUser(limit = 1800, usedBefore = 0)
        server!!.ban("13800000001")
        val act = open(wav("a.wav")).get()
        // The heartbeat finds the ban, clears the session and shows the banned toast.
        waitFor { !UserSession.isLoggedIn(app) && ShadowToast.getTextOfLatestToast() != null }
        assertEquals(app.getString(R.string.settings_banned), ShadowToast.getTextOfLatestToast())
        // The ban logs the user out but does not pause playback.
        assertTrue(act.player.playWhenReady)
    }

    @Test
    fun loggedInUserOverTheLimitIsStoppedBeforeThePlayerOpens() {
        // Used time equals the limit, so the gate is started instead of the player.
        loggedInUser(limit = 60, usedBefore = 60)
        val list = Robolectric.buildActivity(Activity::class.java).setup().get()
        val intent = Intent(list, PlayerActivity::class.java).putExtra("video_uri", wav("a.wav"))
        // A false result means the player intent was not started.
        assertFalse(QuotaGate.startPlayerOrPrompt(list, intent))
        assertEquals(QuotaGateActivity::class.java.name, shadowOf(list).nextStartedActivity.component!!.className)
    }

    @Test
    fun viewModeButtonsDriveTheVrRendererAndTheirLabels() {
        val act = open(wav("a.wav")).get()
        assertTrue(act.visible(R.id.playerView) && !act.visible(R.id.vrView))
        // One click moves from "normal" to "vr180". The renderer view then replaces the
        // PlayerView.
        act.click(R.id.btnMode)
        assertEquals("vr180", act.vr.renderMode)
        assertTrue(act.visible(R.id.vrView) && !act.visible(R.id.playerView))
        assertEquals("VR180", act.text(R.id.btnMode))
        act.click(R.id.btnStereo)
        assertEquals("on", act.vr.stereoMode)
        assertEquals("3D on", act.text(R.id.btnStereo))
        act.click(R.id.btnDual)
        assertTrue(act.vr.dualView)
        act.click(R.id.btnGyro)
        assertFalse(act.vr.gyroEnabled)
        assertEquals("Gyro off", act.text(R.id.btnGyro))
        act.click(R.id.btnZoomIn)
        // The default zoom level is 2, so one zoom-in gives 3, shown as 125%.
        assertEquals(3, act.vr.zoomLevel)
        assertEquals("125%", act.text(R.id.tvZoom))
        act.vr.yawDegrees = 40f
        // Reset returns the yaw to 0.
        act.click(R.id.btnReset)
        assertEquals(0f, act.vr.yawDegrees)
        // Two more clicks go vr180 → vr360 → normal and swap back to the PlayerView.
        act.click(R.id.btnMode); act.click(R.id.btnMode)
        assertEquals("normal", act.vr.renderMode)
        assertTrue(act.visible(R.id.playerView) && !act.visible(R.id.vrView))
    }

    @Test
    fun viewStateIsRememberedPerVideoAndInheritedByANewOne() {
        val items = listOf("a", "b").map { PlayItem(wav("$it.wav"), it) }
        PlaybackQueue.setPlaylist(items, 0)
        val act = open(items[0].uri).get()
        // Sets vr180 and zoom level 1 (the default 2 minus one) on item a.
        act.click(R.id.btnMode); act.click(R.id.btnZoomOut)
        act.click(R.id.btnNextVideo)
        // Item b has no saved state, so it inherits a's view state.
        assertEquals("vr180" to 1, act.vr.renderMode to act.vr.zoomLevel)
        act.click(R.id.btnMode)
        // Going back restores a's own saved vr180, not b's later vr360.
        act.click(R.id.btnPrevVideo)
        assertEquals("vr180", act.vr.renderMode)
        PlaybackQueue.select(1)
        // A new activity on item b restores b's remembered vr360.
        assertEquals("vr360", open(items[1].uri).get().vr.renderMode)
        VrSettings.setRememberVideoSettingsEnabled(app, false)
        VrSettings.setDefaultMode(app, "normal")
        // With remembering off, the default mode is used instead of the saved state.
        assertEquals("normal", open(items[1].uri).get().vr.renderMode)
    }

    @Test
    fun sidecarSubtitleOffsetStyleLoadAndOff() {
        val video = wav("film.wav")
        // An .srt beside film.wav with the same base name is attached as a subtitle configuration
        // when the file opens.
        File(app.cacheDir, "film.srt").writeText("1\n00:00:01,000 --> 00:00:02,500\nHello\n")
        val act = open(video).get()
        fun subtitle() = act.player.currentMediaItem!!.localConfiguration!!.subtitleConfigurations.single()
        assertEquals("application/x-subrip", subtitle().mimeType)
        // Menu row 1 opens the offset choices, and row 2 there shifts cues by +500 ms. The cue
        // file is rewritten, so 1,000 becomes 1,500 and 2,500 becomes 3,000.
        act.click(R.id.btnSubtitle); pick(1); pick(2)
        assertTrue(File(subtitle().uri.path!!).readText().contains("00:00:01,500 --> 00:00:03,000"))
        // Menu row 3 opens the colour list. The dialog's row 1 is checked by its label.
        act.click(R.id.btnSubtitle); pick(3)
        assertEquals("黄色", latestDialog().listView.adapter.getItem(1))
        pick(1)
        // Menu row 4 toggles the outline off.
        act.click(R.id.btnSubtitle); pick(4)
        // Menu row 2 opens the sizes, and option 3 is 28 sp.
        act.click(R.id.btnSubtitle); pick(2); pick(3)
        // The four choices are persisted together: size 28, yellow, no outline, position 0.
        assertEquals(PlaybackSubtitleHelper.SubtitleStyle(28f, 0xFFFFEB3B.toInt(), false, 0), PlaybackSubtitleHelper.loadStyle(app))
        // Menu row 6 turns subtitles off by disabling the text track type.
        act.click(R.id.btnSubtitle); pick(6)
        assertTrue(C.TRACK_TYPE_TEXT in act.player.trackSelectionParameters.disabledTrackTypes)
        val vtt = File(app.cacheDir, "other.vtt").apply { writeText("WEBVTT\n\n00:00:01.000 --> 00:00:02.000\nHi\n") }
        // Menu row 0 asks the system document picker for a file.
        act.click(R.id.btnSubtitle); pick(0)
        val request = shadowOf(act).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)
        // Choosing a file replaces the subtitle, takes its type from the extension, and turns text
        // tracks back on.
        shadowOf(act).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(vtt)))
        assertEquals("text/vtt", subtitle().mimeType)
        assertFalse(C.TRACK_TYPE_TEXT in act.player.trackSelectionParameters.disabledTrackTypes)
    }

    @Test
    fun seekPreviewShowsTheFrameWhileDragging() {
        val video = wav("a.wav")
        val frame = Bitmap.createBitmap(24, 13, Bitmap.Config.ARGB_8888)
        // Registers a frame at 20,000,000 µs, which is 20 s, for a 240×135 scaled request. Seek
        // bar progress 20 must ask for exactly this.
        ShadowMediaMetadataRetriever.addScaledFrame(DataSource.toDataSource(video), 20_000_000L, 240, 135, frame)
        val act = open(video).get()
        act.ready()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        val seekBar = act.findViewById<SeekBar>(R.id.seekBar)!!
        val listener = shadowOf(seekBar).onSeekBarChangeListener
        listener.onStartTrackingTouch(seekBar)
        listener.onProgressChanged(seekBar, 20, true)
        // The preview appears only during a user drag, and it may load off the main thread, hence
        // the wait.
        waitFor { act.visible(R.id.ivSeekPreview) }
        assertTrue(frame.sameAs((act.findViewById<ImageView>(R.id.ivSeekPreview)!!.drawable as BitmapDrawable).bitmap))
        listener.onStopTrackingTouch(seekBar)
        // Ending the drag hides the preview.
        assertFalse(act.visible(R.id.ivSeekPreview))
    }

    @Test
    fun virtualMouseMovesTheRowsAndClicksByDwelling() {
        val act = open(wav("a.wav")).get()
        val panel = act.findViewById<ViewGroup>(R.id.bottomPanel)!!
        val rows = listOf(R.id.rowPlayControl, R.id.rowDisplay).map { act.findViewById<View>(it)!! }
        // Records the rows' order in the panel, so that exiting must put them back as they were.
        val before = rows.map { panel.indexOfChild(it) }
        act.click(R.id.btnVirtualMouse)
        assertTrue(act.visible(R.id.virtualMouseLayer))
        // Entering the mode moves the control rows into the virtual-mouse panel container.
        assertTrue(rows.all { it.parent === act.findViewById(R.id.vmPanelContainer) })
        // Lets layout run, so that window positions and sizes are real.
        shadowOf(Looper.getMainLooper()).idle()
        // Centre of a view in window coordinates, from its location plus half its size.
        fun center(id: Int) = IntArray(2).also { act.findViewById<View>(id)!!.getLocationInWindow(it) }
            .let { (x, y) -> act.findViewById<View>(id)!!.let { v -> floatArrayOf(x + v.width / 2f, y + v.height / 2f) } }
        val (cx, cy) = center(R.id.vmCursor)
        val (tx, ty) = center(R.id.btnPlayMode)
        act.touch(MotionEvent.ACTION_DOWN, 200f)
        // The cursor moves by the finger's displacement, not to the touch point. Dragging by
        // (target − cursor) puts it over the play mode button.
        act.touch(MotionEvent.ACTION_MOVE, 200f + ty - cy, 100f + tx - cx)
        act.touch(MotionEvent.ACTION_UP, 200f + ty - cy)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800))
        // After 800 ms the dwell ring is part-filled, and no click has happened yet.
        assertTrue(act.findViewById<VmDwellRingView>(R.id.vmDwellRing)!!.progress in 0.3f..0.9f)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
        // At about 1.8 s of dwell the button is clicked, changing the play mode to "single".
        assertEquals("single", VrSettings.getPlayMode(app))
        act.click(R.id.vmBtnExit)
        assertFalse(act.visible(R.id.virtualMouseLayer))
        assertEquals(before, rows.map { panel.indexOfChild(it) })
        // With dual view on, the mode also shows a mirrored cursor and host.
        act.click(R.id.btnDual); act.click(R.id.btnVirtualMouse)
        assertTrue(act.visible(R.id.vmCursorMirror) && act.visible(R.id.vmMirrorHost))
    }
}
