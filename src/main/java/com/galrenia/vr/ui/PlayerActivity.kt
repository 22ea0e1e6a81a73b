package com.galrenia.vr.ui

import android.annotation.SuppressLint
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.exoplayer.ExoPlayer
import com.galrenia.vr.R
import com.galrenia.vr.account.PlayQuotaLocal
import com.galrenia.vr.account.ServerApi
import com.galrenia.vr.account.UserSession
import com.galrenia.vr.databinding.ActivityPlayerBinding
import com.galrenia.vr.playback.PlayItem
import com.galrenia.vr.playback.PlayMode
import com.galrenia.vr.playback.PlaybackQueue
import com.galrenia.vr.playback.SmoothPlayback
import com.galrenia.vr.settings.VrSettings
import com.galrenia.vr.smb.SmbIntents
import com.galrenia.vr.util.PlaybackPositionStore
import com.galrenia.vr.util.QuotaGate
import kotlin.math.abs

/**
 * 播放页：播放 [PlaybackQueue] 的当前项（列表页以 "video_uri" 指定），提供播放控制、
 * 上一个/下一个与播放模式、播放列表、续播、倍速、亮度手势、锁屏等，并按播放时长执行试看额度。
 */
class PlayerActivity : BaseActivity() {

    /** 虚拟鼠标面板中的一行控件及其在原容器中的位置 [index]（按它还原顺序）。 */
    class VmPortraitRowChild(val view: View, val index: Int)

    companion object {
        private const val HIDE_DELAY_MS = 4000L
        private const val HINT_MS = 1500L
        private const val UNLOCK_SHOW_MS = 3000L
        private const val PROGRESS_INTERVAL_MS = 500L
        /** 登录的非会员用户每累计这么多秒播放上报一次心跳。 */
        private const val HEARTBEAT_EVERY_SECONDS = 30
        private val SPEEDS = floatArrayOf(0.5f, 0.75f, 1f, 1.25f, 1.5f, 2f, 3f)
    }

    private lateinit var binding: ActivityPlayerBinding
    private var player: ExoPlayer? = null
    private val handler = Handler(Looper.getMainLooper())
    /** 正在播放项的地址；续播进度按它保存。 */
    private var currentUri: String? = null
    private var playMode = PlayMode.SEQUENCE
    private var speed = 1f
    private var controlsVisible = true
    private var locked = false
    private var seeking = false
    private var longPressing = false
    private var adjustingBrightness = false
    /** -1 表示跟随系统亮度。 */
    private var brightness = -1f
    /** 尚未通过心跳上报的播放秒数。 */
    private var unreportedSeconds = 0
    private var heartbeatRunning = false

    private val hideControlsRunnable = Runnable { showControls(false) }
    private val hideHintRunnable = Runnable { binding.tvHint.visibility = View.GONE }
    private val hideUnlockRunnable = Runnable { binding.btnUnlock.visibility = View.GONE }
    private val hideBrightnessRunnable = Runnable { binding.brightnessIndicator.visibility = View.GONE }
    private val progressTick = object : Runnable {
        override fun run() {
            updateProgress()
            handler.postDelayed(this, PROGRESS_INTERVAL_MS)
        }
    }

    /** 播放中每秒计一次试看时长。 */
    private val quotaTick = object : Runnable {
        override fun run() {
            if (player?.isPlaying == true) countPlaySecond()
            handler.postDelayed(this, 1000L)
        }
    }

    private val playerListener = object : Player.Listener {
        override fun onPlaybackStateChanged(playbackState: Int) {
            updateLoading()
            if (playbackState == Player.STATE_ENDED) onPlaybackEnded()
        }

        override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
            updatePlayPauseIcon()
            resetHideTimer()
        }

        override fun onPlayerError(error: PlaybackException) {
            showHint(getString(R.string.player_play_error_fmt, error.errorCodeName))
            showControls(true)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityPlayerBinding.inflate(layoutInflater)
        setContentView(binding.root)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        playMode = PlayMode.fromKey(VrSettings.getPlayMode(this))
        binding.btnPlayMode.text = playModeLabel()
        brightness = VrSettings.getBrightness(this)
        applyBrightness()
        val alpha = VrSettings.getPlayerControlsAlpha(this)
        binding.topBar.alpha = alpha
        binding.bottomPanel.alpha = alpha

        val p = SmoothPlayback.newPlayer(this, VrSettings.isHardwareAccelerationEnabled(this))
        p.addListener(playerListener)
        player = p
        binding.playerView.useController = false
        binding.playerView.player = p

        setupControls()
        setupGestures()
        openFromIntent()
        showControls(true)
        handler.post(progressTick)
        handler.postDelayed(quotaTick, 1000L)
    }

    /** 列表页所点的项：队列当前项不是它时（列表页没把它放进队列），只播放这一个。 */
    private fun openFromIntent() {
        val uri = intent.getStringExtra(SmbIntents.EXTRA_VIDEO_URI)
            ?: PlaybackQueue.current()?.uri ?: return finish()
        val extraTitle = intent.getStringExtra(SmbIntents.EXTRA_VIDEO_TITLE).orEmpty()
        if (PlaybackQueue.current()?.uri != uri) {
            PlaybackQueue.setSingle(PlayItem(uri, extraTitle))
        }
        val item = PlaybackQueue.current() ?: return finish()
        play(item, extraTitle.ifBlank { item.title })
    }

    /** 切到队列中的第 [index] 项并播放。 */
    fun playItem(index: Int) {
        PlaybackQueue.select(index)?.let { play(it) }
    }

    /** 标题依次取：列表页传入的标题、队列项标题、文件名；从上次保存的进度开始播放。 */
    private fun play(item: PlayItem, title: String = item.title) {
        savePosition()
        currentUri = item.uri
        binding.tvTitle.text = title.ifBlank { fileNameOf(item.uri) }
        val p = player ?: return
        p.setMediaItem(MediaItem.fromUri(item.uri), PlaybackPositionStore.getPosition(this, item.uri))
        p.setPlaybackSpeed(speed)
        p.prepare()
        p.playWhenReady = true
    }

    private fun savePosition() {
        val p = player ?: return
        val uri = currentUri ?: return
        // 播完的项已清除进度，不再把片尾位置存回去。
        if (p.playbackState == Player.STATE_ENDED) return
        PlaybackPositionStore.save(this, uri, p.currentPosition, p.duration)
    }

    /** 播完：清除该项进度，按播放模式自动播放下一项；顺序播放到末尾则停下。 */
    private fun onPlaybackEnded() {
        currentUri?.let { PlaybackPositionStore.clear(this, it) }
        val next = PlaybackQueue.nextForMode(playMode)
        if (next != null) {
            play(next)
        } else {
            showHint(getString(R.string.player_last_item))
            showControls(true)
        }
    }

    private fun setupControls() {
        binding.btnBack.setOnClickListener { finish() }
        binding.btnPlayPause.onClick { togglePlayPause() }
        binding.btnRewind.onClick { seekBy(-1) }
        binding.btnSeekForward.onClick { seekBy(1) }
        binding.btnPrevVideo.onClick {
            PlaybackQueue.previous()?.let { play(it) } ?: showHint(getString(R.string.player_first_item))
        }
        // 手动「下一个」：单集循环时也前进到下一项（按顺序），随机模式随机选。
        binding.btnNextVideo.onClick {
            val mode = if (playMode == PlayMode.SHUFFLE) PlayMode.SHUFFLE else PlayMode.SEQUENCE
            PlaybackQueue.nextForMode(mode)?.let { play(it) } ?: showHint(getString(R.string.player_last_item))
        }
        binding.btnPlayMode.onClick { cyclePlayMode() }
        binding.btnPlaylist.onClick { showPlaylistDialog() }
        binding.btnSpeed.onClick { showSpeedDialog() }
        binding.btnAudioTrack.onClick { showAudioTrackDialog() }
        binding.btnOrientation.onClick {
            val landscape = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
            requestedOrientation = if (landscape) {
                ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
            } else {
                ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            }
        }
        binding.btnLock.setOnClickListener {
            locked = true
            showControls(false)
            showUnlockButton()
            showHint(getString(R.string.player_locked))
        }
        binding.btnUnlock.setOnClickListener {
            locked = false
            handler.removeCallbacks(hideUnlockRunnable)
            binding.btnUnlock.visibility = View.GONE
            showControls(true)
        }
        binding.seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                if (fromUser) binding.tvTime.text = timeText(progress * 1000L, durationMs())
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
                seeking = true
                handler.removeCallbacks(hideControlsRunnable)
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                seeking = false
                player?.seekTo(seekBar.progress * 1000L)
                resetHideTimer()
            }
        })
    }

    /** 点击控件后重新计时自动隐藏。 */
    private fun View.onClick(action: () -> Unit) = setOnClickListener {
        action()
        resetHideTimer()
    }

    private fun togglePlayPause() {
        val p = player ?: return
        if (p.playWhenReady) {
            p.pause()
            savePosition()
        } else {
            if (p.playbackState == Player.STATE_IDLE) p.prepare()
            if (p.playbackState == Player.STATE_ENDED) p.seekTo(0)
            p.play()
        }
    }

    private fun seekBy(direction: Int) {
        val p = player ?: return
        val step = VrSettings.getSeekStepSec(this)
        val target = (p.currentPosition + direction * step * 1000L).coerceAtLeast(0)
        p.seekTo(if (durationMs() > 0) target.coerceAtMost(durationMs()) else target)
        showHint(getString(if (direction > 0) R.string.player_seek_forward_fmt else R.string.player_seek_back_fmt, step))
    }

    private fun cyclePlayMode() {
        playMode = PlayMode.entries[(playMode.ordinal + 1) % PlayMode.entries.size]
        VrSettings.setPlayMode(this, PlayMode.toKey(playMode))
        binding.btnPlayMode.text = playModeLabel()
        showHint(playModeLabel())
    }

    private fun playModeLabel(): String = getString(
        when (playMode) {
            PlayMode.SEQUENCE -> R.string.player_mode_sequence
            PlayMode.SINGLE_LOOP -> R.string.player_mode_single
            PlayMode.SHUFFLE -> R.string.player_mode_shuffle
        }
    )

    /** 播放列表：每行点击交给 [PlaylistItemSelectAction]，当前项高亮。 */
    private fun showPlaylistDialog() {
        val items = PlaybackQueue.items
        val holder = arrayOfNulls<AlertDialog>(1)
        val rows = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        items.forEachIndexed { i, item ->
            val action = PlaylistItemSelectAction(holder, i, this)
            rows.addView(TextView(this).apply {
                text = getString(R.string.player_playlist_row_fmt, i + 1, item.title.ifBlank { fileNameOf(item.uri) })
                val color = if (i == PlaybackQueue.currentIndex) R.color.accent_blue else R.color.text_primary
                setTextColor(getColor(color))
                setPadding(dp(20), dp(12), dp(20), dp(12))
                setOnClickListener { action() }
            })
        }
        holder[0] = AlertDialog.Builder(this)
            .setTitle(getString(R.string.player_playlist_title_fmt, items.size))
            .setView(ScrollView(this).apply { addView(rows) })
            .setNegativeButton(R.string.common_cancel, null)
            .show()
    }

    private fun showSpeedDialog() {
        val labels = SPEEDS.map { speedLabel(it) }.toTypedArray()
        AlertDialog.Builder(this)
            .setTitle(R.string.player_speed)
            .setSingleChoiceItems(labels, SPEEDS.indexOfFirst { it == speed }) { dialog, which ->
                speed = SPEEDS[which]
                player?.setPlaybackSpeed(speed)
                binding.btnSpeed.text = labels[which]
                dialog.dismiss()
            }
            .setNegativeButton(R.string.common_cancel, null)
            .show()
    }

    private fun speedLabel(value: Float) = "${value}x"

    /** 列出当前可播放的音轨，选中的一条作为音轨覆盖设置。 */
    private fun showAudioTrackDialog() {
        val p = player ?: return
        val options = p.currentTracks.groups.filter { it.type == C.TRACK_TYPE_AUDIO }
            .flatMap { group -> (0 until group.length).filter { group.isTrackSupported(it) }.map { group to it } }
        if (options.isEmpty()) {
            showHint(getString(R.string.player_no_audio_track))
            return
        }
        val labels = options.mapIndexed { i, (group, track) ->
            val format = group.getTrackFormat(track)
            listOfNotNull(getString(R.string.player_audio_track_fmt, i + 1), format.label, format.language)
                .joinToString(" · ")
        }.toTypedArray()
        val checked = options.indexOfFirst { (group, track) -> group.isTrackSelected(track) }
        AlertDialog.Builder(this)
            .setTitle(R.string.player_audio_track)
            .setSingleChoiceItems(labels, checked) { dialog, which ->
                val (group, track) = options[which]
                p.trackSelectionParameters = p.trackSelectionParameters.buildUpon()
                    .setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, track))
                    .build()
                dialog.dismiss()
            }
            .setNegativeButton(R.string.common_cancel, null)
            .show()
    }

    /** 单击显示/隐藏控件（锁定时只显示解锁键），长按倍速播放，竖向滑动调亮度。 */
    @SuppressLint("ClickableViewAccessibility")
    private fun setupGestures() {
        val detector = GestureDetector(this, object : GestureDetector.SimpleOnGestureListener() {
            override fun onDown(e: MotionEvent): Boolean = true

            override fun onSingleTapUp(e: MotionEvent): Boolean {
                if (locked) showUnlockButton() else showControls(!controlsVisible)
                return true
            }

            override fun onLongPress(e: MotionEvent) {
                val p = player ?: return
                if (locked || !p.playWhenReady) return
                longPressing = true
                val fast = VrSettings.getLongPressSpeed(this@PlayerActivity)
                p.setPlaybackSpeed(fast)
                binding.tvSpeedBadge.text = getString(R.string.player_long_press_fmt, fast.toString())
                binding.tvSpeedBadge.visibility = View.VISIBLE
            }

            override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
                if (locked || longPressing || abs(distanceY) <= abs(distanceX)) return false
                val height = binding.root.height.takeIf { it > 0 } ?: return false
                // 上滑变亮：distanceY 为正表示手指向上移动。
                val base = if (brightness < 0) 0.5f else brightness
                brightness = (base + distanceY / height).coerceIn(0.01f, 1f)
                adjustingBrightness = true
                applyBrightness()
                handler.removeCallbacks(hideBrightnessRunnable)
                binding.brightnessIndicator.text =
                    getString(R.string.player_brightness_fmt, (brightness * 100).toInt())
                binding.brightnessIndicator.visibility = View.VISIBLE
                return true
            }
        })
        // 不识别双击：连续两次单击各自切换控件。
        detector.setOnDoubleTapListener(null)
        binding.root.setOnTouchListener { _, event ->
            detector.onTouchEvent(event)
            if (event.actionMasked == MotionEvent.ACTION_UP || event.actionMasked == MotionEvent.ACTION_CANCEL) {
                if (longPressing) {
                    longPressing = false
                    player?.setPlaybackSpeed(speed)
                    binding.tvSpeedBadge.visibility = View.GONE
                }
                if (adjustingBrightness) {
                    adjustingBrightness = false
                    VrSettings.setBrightness(this, brightness)
                    handler.postDelayed(hideBrightnessRunnable, HINT_MS)
                }
            }
            true
        }
    }

    private fun applyBrightness() {
        window.attributes = window.attributes.apply {
            screenBrightness = if (brightness < 0) WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE else brightness
        }
    }

    /** 显示或隐藏顶栏与底部控制区；锁定时始终隐藏。 */
    fun showControls(show: Boolean) {
        controlsVisible = show && !locked
        val visibility = if (controlsVisible) View.VISIBLE else View.GONE
        binding.topBar.visibility = visibility
        binding.bottomPanel.visibility = visibility
        resetHideTimer()
    }

    /** 播放中且控件可见时，[HIDE_DELAY_MS] 后自动隐藏控件。 */
    fun resetHideTimer() {
        handler.removeCallbacks(hideControlsRunnable)
        if (controlsVisible && !seeking && player?.playWhenReady == true) {
            handler.postDelayed(hideControlsRunnable, HIDE_DELAY_MS)
        }
    }

    private fun showUnlockButton() {
        binding.btnUnlock.visibility = View.VISIBLE
        handler.removeCallbacks(hideUnlockRunnable)
        handler.postDelayed(hideUnlockRunnable, UNLOCK_SHOW_MS)
    }

    private fun showHint(text: String) {
        binding.tvHint.text = text
        binding.tvHint.visibility = View.VISIBLE
        handler.removeCallbacks(hideHintRunnable)
        handler.postDelayed(hideHintRunnable, HINT_MS)
    }

    private fun updatePlayPauseIcon() {
        val playing = player?.playWhenReady == true
        binding.btnPlayPause.setImageResource(
            if (playing) android.R.drawable.ic_media_pause else android.R.drawable.ic_media_play
        )
    }

    private fun updateLoading() {
        binding.loadingSpinner.visibility = if (SmoothPlayback.isBuffering(player)) View.VISIBLE else View.GONE
    }

    private fun updateProgress() {
        val p = player ?: return
        updateLoading()
        if (seeking) return
        val duration = durationMs()
        binding.seekBar.max = (duration / 1000).toInt()
        binding.seekBar.progress = (p.currentPosition / 1000).toInt()
        binding.tvTime.text = timeText(p.currentPosition, duration)
    }

    /** 时长未知时为 0。 */
    private fun durationMs(): Long = player?.duration?.takeIf { it > 0 } ?: 0L

    private fun timeText(positionMs: Long, durationMs: Long) = "${formatTime(positionMs)} / ${formatTime(durationMs)}"

    private fun formatTime(ms: Long): String {
        val total = ms.coerceAtLeast(0) / 1000
        val h = total / 3600
        val m = total % 3600 / 60
        val s = total % 60
        return if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%02d:%02d".format(m, s)
    }

    /** 地址中的文件名：file/smb 取最后一段，SAF 文档地址取解码后最后一段的冒号之后。 */
    private fun fileNameOf(uri: String): String =
        Uri.decode(uri.substringBefore('?').trimEnd('/').substringAfterLast('/'))
            .substringAfterLast('/').substringAfterLast(':')

    /**
     * 访客：累计到本地试看额度，用完即暂停并引导登录。登录的非会员：累计后用心跳上报，
     * 服务端判定用完时暂停并引导开通会员。会员不计时。
     */
    private fun countPlaySecond() {
        if (!UserSession.isLoggedIn(this)) {
            PlayQuotaLocal.addGuestUsedSeconds(this, 1)
            if (PlayQuotaLocal.isGuestLimitReached(this)) stopForQuota(QuotaGate.Mode.LOGIN)
        } else if (!UserSession.isVipActive(this)) {
            unreportedSeconds++
            if (unreportedSeconds >= HEARTBEAT_EVERY_SECONDS) sendHeartbeat()
        }
    }

    /** 在后台线程上报未上报的秒数并保存服务端额度；1004/1005 与会员页一样处理（退出登录并提示）。 */
    private fun sendHeartbeat() {
        val token = UserSession.token(this)
        if (token.isNullOrEmpty() || heartbeatRunning || unreportedSeconds <= 0) return
        val seconds = unreportedSeconds
        unreportedSeconds = 0
        heartbeatRunning = true
        Thread {
            var limitReached = false
            var message: String? = null
            var failed = false
            try {
                val result = ServerApi.heartbeat(token, seconds)
                PlayQuotaLocal.saveServerQuota(this, result.todayUsedSeconds, result.dailyLimitSeconds)
                limitReached = result.limitReached
            } catch (e: Exception) {
                if (UserSession.handleBannedIfNeeded(this, e)) {
                    message = getString(R.string.settings_banned)
                } else if (e is ServerApi.ApiException && e.code == 1004) {
                    UserSession.logout(this)
                    message = getString(R.string.settings_login_expired)
                } else {
                    failed = true
                }
            }
            runOnUiThread {
                heartbeatRunning = false
                // 网络失败：这些秒数留到下次一起上报。
                if (failed) unreportedSeconds += seconds
                if (isFinishing || isDestroyed) return@runOnUiThread
                message?.let { Toast.makeText(this, it, Toast.LENGTH_LONG).show() }
                if (limitReached) stopForQuota(QuotaGate.Mode.VIP)
            }
        }.start()
    }

    private fun stopForQuota(mode: QuotaGate.Mode) {
        player?.pause()
        showControls(true)
        QuotaGate.start(this, mode)
    }

    private fun dp(value: Int): Int = (value * resources.displayMetrics.density + 0.5f).toInt()

    override fun onPause() {
        super.onPause()
        savePosition()
        player?.pause()
        sendHeartbeat()
    }

    override fun onDestroy() {
        savePosition()
        handler.removeCallbacksAndMessages(null)
        player?.release()
        player = null
        super.onDestroy()
    }
}
