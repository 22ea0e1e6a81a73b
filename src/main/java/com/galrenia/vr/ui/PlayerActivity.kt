/*
 * Plays the queue's current item on one ExoPlayer that is created in onCreate and released in
 * onDestroy, and posts every delayed UI task (auto-hide, hints, progress, quota, dwell) on one
 * main-thread handler. play() is the single entry point for a new item: it saves the old position,
 * restores the per-video view state, attaches a same-name subtitle and prepares the new media
 * item. Playback end, the previous/next buttons and the playlist all go through it. View changes
 * pass through onViewStateChanged into the VR view and optional memory, subtitle changes rebuild
 * the media item at the current position, and a once-per-second tick charges played seconds to the
 * local or server quota.
 */
package com.galrenia.vr.ui

import android.annotation.SuppressLint
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.OpenableColumns
import android.util.TypedValue
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.MimeTypes
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.text.CueGroup
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.CaptionStyleCompat
import com.galrenia.vr.GalreNiaApp
import com.galrenia.vr.R
import com.galrenia.vr.account.PlayQuotaLocal
import com.galrenia.vr.account.ServerApi
import com.galrenia.vr.account.UserSession
import com.galrenia.vr.databinding.ActivityPlayerBinding
import com.galrenia.vr.playback.PlayItem
import com.galrenia.vr.playback.PlayMode
import com.galrenia.vr.playback.PlaybackMemory
import com.galrenia.vr.playback.PlaybackQueue
import com.galrenia.vr.playback.SmoothPlayback
import com.galrenia.vr.settings.VrSettings
import com.galrenia.vr.smb.SmbIntents
import com.galrenia.vr.util.PlaybackPositionStore
import com.galrenia.vr.util.QuotaGate
import com.galrenia.vr.util.VideoSort
import kotlin.math.abs

/**
 * 播放页：播放 [PlaybackQueue] 的当前项（列表页以 "video_uri" 指定），提供播放控制、
 * 上一个/下一个与播放模式、播放列表、续播、倍速、亮度手势、锁屏等，并按播放时长执行试看额度；
 * VR 显示（模式/立体/分屏/陀螺仪/缩放/回正，可按视频记忆）、外挂字幕与样式、拖动进度预览、
 * 虚拟鼠标（光标停留即点击，戴头显时不用触屏）。
 */
class PlayerActivity : BaseActivity() {

    /** 虚拟鼠标面板中的一行控件及其在原容器中的位置 [index]（按它还原顺序）。 */
    class VmPortraitRowChild(val view: View, val index: Int)

    /**
     * All delays here are in milliseconds; HINT_MS also sets how long the brightness indicator
     * stays after a swipe ends.
     */
    companion object {
        private const val HIDE_DELAY_MS = 4000L
        private const val HINT_MS = 1500L
        private const val UNLOCK_SHOW_MS = 3000L
        private const val PROGRESS_INTERVAL_MS = 500L
        /** 登录的非会员用户每累计这么多秒播放上报一次心跳。 */
        private const val HEARTBEAT_EVERY_SECONDS = 30
        /**
         * The speed dialog preselects the current speed by exact float equality, so a speed not in
         * this array leaves no item checked.
         */
        private val SPEEDS = floatArrayOf(0.5f, 0.75f, 1f, 1.25f, 1.5f, 2f, 3f)
        /**
         * btnMode moves to index+1 modulo size, so the last mode wraps to the first; a value not
         * in the list has index -1 and jumps to the first entry.
         */
        private val RENDER_MODES = listOf(VrSettings.MODE_AUTO, VrSettings.MODE_VR180, VrSettings.MODE_VR360, VrSettings.MODE_NORMAL)
        /**
         * Cycled the same way as RENDER_MODES by btnStereo.
         */
        private val STEREO_MODES = listOf(VrSettings.STEREO_AUTO, VrSettings.STEREO_ON, VrSettings.STEREO_OFF)
        /** 缩放档位对应的显示百分比；默认档位 2（与 PlaybackMemory 的缺省一致）。 */
        private val ZOOM_PERCENT = intArrayOf(60, 80, 100, 125, 150)
        /**
         * Index into ZOOM_PERCENT, so the default level shows 100 percent.
         */
        private const val DEFAULT_ZOOM = 2
        /**
         * Relative steps added to the offset already applied; picking +500 twice gives +1000 ms in
         * total.
         */
        private val SUBTITLE_OFFSETS_MS = longArrayOf(-2000, -500, 500, 2000)
        /** 光标在控件上停留这么久即点击它。 */
        private const val DWELL_MS = 1500L
        /**
         * Poll period of the dwell check; a 1500 ms dwell takes about 30 ticks, and the ring
         * advances in steps of this size.
         */
        private const val DWELL_TICK_MS = 50L
    }

    private lateinit var binding: ActivityPlayerBinding
    private var player: ExoPlayer? = null
    /**
     * Every runnable below is posted here, so all of them run on the main thread and are removed
     * together in onDestroy.
     */
    private val handler = Handler(Looper.getMainLooper())
    /** 正在播放项的地址；续播进度按它保存。 */
    private var currentUri: String? = null
    /**
     * Loaded from settings in onCreate and saved on every cycle, so the choice carries over to
     * later videos and launches.
     */
    private var playMode = PlayMode.SEQUENCE
    /**
     * The speed the user chose; long-press fast play changes only the player's speed and restores
     * this value when the finger lifts.
     */
    private var speed = 1f
    private var controlsVisible = true
    private var locked = false
    /**
     * True while the seek bar is dragged; it stops updateProgress from moving the thumb, blocks
     * auto-hide and allows preview frames to show.
     */
    private var seeking = false
    private var longPressing = false
    /**
     * Set during a vertical brightness swipe so the value is saved once on finger up rather than
     * on every scroll event.
     */
    private var adjustingBrightness = false
    /** -1 表示跟随系统亮度。 */
    private var brightness = -1f
    /** 尚未通过心跳上报的播放秒数。 */
    private var unreportedSeconds = 0
    /**
     * Prevents a second heartbeat thread while one is in flight; it is cleared on the UI thread
     * when the request finishes.
     */
    private var heartbeatRunning = false
    private var renderMode = VrSettings.MODE_AUTO
    private var stereoMode = VrSettings.STEREO_AUTO
    private var dualView = false
    private var gyroEnabled = true
    /**
     * Kept within 0..ZOOM_PERCENT.lastIndex by the zoom buttons and by restoreViewState.
     */
    private var zoomLevel = DEFAULT_ZOOM
    /** 当前视频在 PlaybackMemory 中的 key。 */
    private var memoryKey = ""
    /**
     * Loaded in setupSubtitles and replaced only through updateSubtitleStyle, which also saves it.
     */
    private var subtitleStyle = PlaybackSubtitleHelper.SubtitleStyle()
    /** 当前字幕的原文件与已应用的时间偏移；偏移总是从原文件重新计算。 */
    private var subtitleSource: Uri? = null
    private var subtitleOffsetMs = 0L
    /**
     * Created in onCreate and released in onDestroy; seek-bar callbacks use it only after onCreate
     * has finished.
     */
    private lateinit var seekPreview: SeekPreviewHelper
    /** 虚拟鼠标：移入面板的控制行（带原位置）、光标位置与停留中的控件。 */
    private var vmActive = false
    /**
     * Filled on enter and emptied on exit; each entry keeps a moved row with its bottomPanel
     * index, captured before any row was removed.
     */
    private val vmRows = mutableListOf<VmPortraitRowChild>()
    private var vmX = 0f
    private var vmY = 0f
    /**
     * Previous touch point of the drag; the cursor moves by the difference from it, so it does not
     * jump to where the finger lands.
     */
    private var vmLastX = 0f
    private var vmLastY = 0f
    /**
     * Compared by identity; a new target resets dwellStart and dwellClicked, so one target is
     * clicked at most once per stay.
     */
    private var dwellTarget: View? = null
    private var dwellStart = 0L
    private var dwellClicked = false
    /**
     * Reschedules itself while virtual mouse mode is on; exitVirtualMouse removes it, and
     * onDestroy clears all callbacks.
     */
    private val dwellTick = object : Runnable {
        override fun run() {
            updateDwell()
            handler.postDelayed(this, DWELL_TICK_MS)
        }
    }
    /**
     * Launchers are registered as a field because androidx requires registration before the
     * activity starts; a cancelled pick gives null and changes nothing, and a picked file starts
     * at zero offset.
     */
    private val pickSubtitle = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) loadSubtitle(uri, 0L)
    }

    /**
     * Posted by resetHideTimer; showControls(false) calls resetHideTimer again, which then posts
     * nothing because the controls are hidden.
     */
    private val hideControlsRunnable = Runnable { showControls(false) }
    private val hideHintRunnable = Runnable { binding.tvHint.visibility = View.GONE }
    private val hideUnlockRunnable = Runnable { binding.btnUnlock.visibility = View.GONE }
    private val hideBrightnessRunnable = Runnable { binding.brightnessIndicator.visibility = View.GONE }
    /**
     * Runs every 500 ms from onCreate until onDestroy, refreshing the spinner, seek bar and time
     * text.
     */
    private val progressTick = object : Runnable {
        override fun run() {
            updateProgress()
            handler.postDelayed(this, PROGRESS_INTERVAL_MS)
        }
    }

    /** 播放中每秒计一次试看时长。 */
    private val quotaTick = object : Runnable {
        override fun run() {
            // Paused, buffering or ended playback is not counted, because isPlaying is false in
            // those states.
            if (player?.isPlaying == true) countPlaySecond()
            handler.postDelayed(this, 1000L)
        }
    }

    /**
     * Registered on the player in onCreate; keeps the spinner, play icon, auto-hide timer and
     * subtitle overlay in step with the player state.
     */
    private val playerListener = object : Player.Listener {
        override fun onPlaybackStateChanged(playbackState: Int) {
            updateLoading()
            // The end of an item goes to onPlaybackEnded, which may start the next item from
            // inside this callback.
            if (playbackState == Player.STATE_ENDED) onPlaybackEnded()
        }

        override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
            updatePlayPauseIcon()
            // Auto-hide depends on playWhenReady, so pausing cancels the timer and resuming starts
            // it again.
            resetHideTimer()
        }

        override fun onCues(cueGroup: CueGroup) {
            // Copies the current cues into the separate overlay shown with the VR view.
            binding.vrSubtitleView.setCues(cueGroup.cues)
        }

        override fun onPlayerError(error: PlaybackException) {
            // Shows the error code name and forces the controls visible so the user can choose
            // another item.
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

        // The player is built and attached before the setup calls and openFromIntent, because
        // play() needs it; the built-in controller is off because this activity draws its own
        // controls.
        val p = SmoothPlayback.newPlayer(this, VrSettings.isHardwareAccelerationEnabled(this))
        p.addListener(playerListener)
        player = p
        binding.playerView.useController = false
        binding.playerView.player = p

        // setupSubtitles loads the saved style before the first video is opened; the preview
        // helper exists before any drag can reach the seek-bar listener.
        setupControls()
        setupGestures()
        setupViewControls()
        setupSubtitles()
        setupVirtualMouse()
        seekPreview = SeekPreviewHelper(this)
        openFromIntent()
        showControls(true)
        // The progress tick starts at once; the quota tick starts after one second, so the first
        // second counted is a full second.
        handler.post(progressTick)
        handler.postDelayed(quotaTick, 1000L)
    }

    /** 列表页所点的项：队列当前项不是它时（列表页没把它放进队列），只播放这一个。 */
    private fun openFromIntent() {
        // Falls back to the queue's current item when no extra is given, and finishes the activity
        // when neither exists.
        val uri = intent.getStringExtra(SmbIntents.EXTRA_VIDEO_URI)
            ?: PlaybackQueue.current()?.uri ?: return finish()
        val extraTitle = intent.getStringExtra(SmbIntents.EXTRA_VIDEO_TITLE).orEmpty()
        // Example: the list passes uri A while the queue's current item is B, so the queue becomes
        // the single item A with the passed title.
        if (PlaybackQueue.current()?.uri != uri) {
            PlaybackQueue.setSingle(PlayItem(uri, extraTitle))
        }
        // Read again after setSingle so that item is the queue's own entry; a null here also ends
        // the activity.
        val item = PlaybackQueue.current() ?: return finish()
        play(item, extraTitle.ifBlank { item.title })
    }

    /** 切到队列中的第 [index] 项并播放。 */
    fun playItem(index: Int) {
        // A null from select starts nothing.
        PlaybackQueue.select(index)?.let { play(it) }
    }

    /** 标题依次取：列表页传入的标题、队列项标题、文件名；从上次保存的进度开始播放。 */
    private fun play(item: PlayItem, title: String = item.title) {
        // Saves the outgoing item first, because currentUri still points to it until the next
        // line.
        savePosition()
        currentUri = item.uri
        binding.tvTitle.text = title.ifBlank { fileNameOf(item.uri) }
        // Runs after the title is set, because auto render mode reads the title text to decide
        // whether the VR view is shown.
        restoreViewState(item)
        // subtitleSource is reset even when no sidecar is found, so the offset dialog then reports
        // that there is no subtitle.
        val sidecar = PlaybackSubtitleHelper.findSameNameSubtitle(item.uri)
        subtitleSource = sidecar
        subtitleOffsetMs = 0L
        val subtitle = sidecar?.let { prepareSubtitle(it, 0L) }
        // Without a player, only the title, view state and subtitle fields above are updated.
        val p = player ?: return
        // The item starts at the position stored for its uri.
        setPlayerMediaItem(this, p, mediaItemFor(item.uri, subtitle), PlaybackPositionStore.getPosition(this, item.uri))
        if (item.isSmb) attachSmbSidecarSubtitles(this, p, item)
        // Speed is applied again for each item, so the chosen speed stays across the queue.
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
        // Cleared before play(next); play calls savePosition, which skips saving while the state
        // is still ENDED, so the cleared entry stays cleared.
        currentUri?.let { PlaybackPositionStore.clear(this, it) }
        // A null next stops here with the last-item hint and visible controls.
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
        // onClick restarts the auto-hide timer after its action; back, lock and unlock use the
        // plain listener instead.
        binding.btnPlayPause.onClick { togglePlayPause() }
        binding.btnRewind.onClick { seekBy(-1) }
        binding.btnSeekForward.onClick { seekBy(1) }
        binding.btnPrevVideo.onClick {
            // A null from previous shows the first-item hint instead of changing the item.
            PlaybackQueue.previous()?.let { play(it) } ?: showHint(getString(R.string.player_first_item))
        }
        // 手动「下一个」：单集循环时也前进到下一项（按顺序），随机模式随机选。
        binding.btnNextVideo.onClick {
            // Example: in SINGLE_LOOP the button asks for SEQUENCE, so it moves on instead of
            // replaying the same item.
            val mode = if (playMode == PlayMode.SHUFFLE) PlayMode.SHUFFLE else PlayMode.SEQUENCE
            PlaybackQueue.nextForMode(mode)?.let { play(it) } ?: showHint(getString(R.string.player_last_item))
        }
        binding.btnPlayMode.onClick { cyclePlayMode() }
        binding.btnPlaylist.onClick { showPlaylistDialog() }
        binding.btnSpeed.onClick { showSpeedDialog() }
        binding.btnAudioTrack.onClick { showAudioTrackDialog() }
        // Chooses the opposite sensor orientation from the current configuration, which leads to a
        // configuration change.
        binding.btnOrientation.onClick {
            val landscape = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
            requestedOrientation = if (landscape) {
                ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
            } else {
                ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            }
        }
        // Locking hides the controls and briefly shows the unlock button; taps while locked only
        // bring that button back.
        binding.btnLock.setOnClickListener {
            locked = true
            showControls(false)
            showUnlockButton()
            showHint(getString(R.string.player_locked))
        }
        binding.btnUnlock.setOnClickListener {
            locked = false
            // The pending hide is cancelled first, and locked must be false before showControls,
            // which otherwise keeps the controls hidden.
            handler.removeCallbacks(hideUnlockRunnable)
            binding.btnUnlock.visibility = View.GONE
            showControls(true)
        }
        binding.seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                if (!fromUser) return
                // Progress counts whole seconds (max is duration/1000), so it is multiplied back
                // to milliseconds; progress 90 shows 01:30.
                binding.tvTime.text = timeText(progress * 1000L, durationMs())
                val uri = currentUri ?: return
                // The preview callback may arrive after the drag ends; checking seeking there
                // keeps a late frame from reappearing.
                seekPreview.request(uri, progress * 1000L) { bitmap ->
                    if (seeking && bitmap != null) {
                        binding.ivSeekPreview.setImageBitmap(bitmap)
                        binding.ivSeekPreview.visibility = View.VISIBLE
                    } else {
                        binding.ivSeekPreview.visibility = View.GONE
                    }
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
                seeking = true
                // resetHideTimer also posts nothing while seeking is true, so the controls stay up
                // for the whole drag.
                handler.removeCallbacks(hideControlsRunnable)
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                seeking = false
                // Drops pending preview work and hides the image, then seeks the player to the
                // chosen second.
                seekPreview.reset()
                binding.ivSeekPreview.visibility = View.GONE
                player?.seekTo(seekBar.progress * 1000L)
                resetHideTimer()
            }
        })
    }

    private fun setupViewControls() {
        binding.btnMode.onClick {
            // Each view button changes one field and calls onViewStateChanged, which applies the
            // change and may remember it.
            renderMode = RENDER_MODES[(RENDER_MODES.indexOf(renderMode) + 1) % RENDER_MODES.size]
            onViewStateChanged()
        }
        binding.btnStereo.onClick {
            stereoMode = STEREO_MODES[(STEREO_MODES.indexOf(stereoMode) + 1) % STEREO_MODES.size]
            onViewStateChanged()
        }
        binding.btnDual.onClick { dualView = !dualView; onViewStateChanged() }
        binding.btnGyro.onClick { gyroEnabled = !gyroEnabled; onViewStateChanged() }
        // Clamped to the array; at level 4 (150 percent) another zoom-in stays at 4 but is still
        // saved.
        binding.btnZoomIn.onClick { zoomLevel = (zoomLevel + 1).coerceAtMost(ZOOM_PERCENT.lastIndex); onViewStateChanged() }
        binding.btnZoomOut.onClick { zoomLevel = (zoomLevel - 1).coerceAtLeast(0); onViewStateChanged() }
        // Recentering changes only the VR view's orientation and is not part of the remembered
        // snapshot.
        binding.btnReset.onClick { binding.vrView.recenter() }
    }

    /**
     * 打开视频时的显示状态：开启「记住每个视频的设置」时取该视频的记忆，首次播放的视频继承最近一次手动设置；
     * 否则（或都没有）取设置页的默认值。
     */
    private fun restoreViewState(item: PlayItem) {
        // The key comes from both uri and title; it must be set here before any onViewStateChanged
        // saves under it.
        memoryKey = PlaybackMemory.keyOf(item.uri, item.title)
        val snapshot = if (VrSettings.isRememberVideoSettingsEnabled(this)) {
            // A video without its own snapshot inherits the last manual one; each field uses its
            // settings default when no snapshot exists at all.
            PlaybackMemory.load(this, memoryKey) ?: PlaybackMemory.loadLast(this)
        } else {
            null
        }
        renderMode = snapshot?.renderMode ?: VrSettings.getDefaultMode(this)
        stereoMode = snapshot?.stereo ?: VrSettings.getStereoDefault(this)
        // A stored level outside 0..4 is clamped, so it can never index past ZOOM_PERCENT.
        zoomLevel = (snapshot?.zoomLevel ?: DEFAULT_ZOOM).coerceIn(0, ZOOM_PERCENT.lastIndex)
        dualView = snapshot?.dualView ?: VrSettings.getDualViewDefault(this)
        gyroEnabled = snapshot?.gyroEnabled ?: VrSettings.getGyroEnabledDefault(this)
        applyViewState()
    }

    /** 手动改动显示状态：应用并（开启记忆时）保存为该视频的设置与最近一次设置。 */
    private fun onViewStateChanged() {
        applyViewState()
        if (!VrSettings.isRememberVideoSettingsEnabled(this)) return
        // The same snapshot is saved under this video's key and as the last setting that new
        // videos inherit.
        val snapshot = PlaybackMemory.Snapshot(renderMode, stereoMode, zoomLevel, dualView, gyroEnabled)
        PlaybackMemory.save(this, memoryKey, snapshot)
        PlaybackMemory.saveLast(this, snapshot)
    }

    /** 普通模式显示 playerView；VR 模式显示 vrView（自动模式按文件名判断是否 VR 视频）。 */
    private fun applyViewState() {
        val vr = binding.vrView
        vr.renderMode = renderMode
        vr.stereoMode = stereoMode
        vr.dualView = dualView
        vr.gyroEnabled = gyroEnabled
        vr.zoomLevel = zoomLevel
        // Example: in auto mode, a title accepted by the name check shows vrView with its subtitle
        // overlay; any other title shows the plain playerView.
        val showVr = when (renderMode) {
            VrSettings.MODE_NORMAL -> false
            VrSettings.MODE_AUTO -> VideoSort.isVrVideoName(binding.tvTitle.text.toString())
            else -> true
        }
        binding.playerView.visibility = if (showVr) View.GONE else View.VISIBLE
        vr.visibility = if (showVr) View.VISIBLE else View.GONE
        // The separate subtitle overlay is visible only together with the VR view.
        binding.vrSubtitleView.visibility = vr.visibility
        binding.btnMode.text = getString(
            when (renderMode) {
                VrSettings.MODE_VR180 -> R.string.player_mode_vr180
                VrSettings.MODE_VR360 -> R.string.player_mode_vr360
                VrSettings.MODE_NORMAL -> R.string.player_mode_normal
                else -> R.string.player_mode_auto
            }
        )
        binding.btnStereo.text = getString(
            when (stereoMode) {
                VrSettings.STEREO_ON -> R.string.player_stereo_on
                VrSettings.STEREO_OFF -> R.string.player_stereo_off
                else -> R.string.player_stereo_auto
            }
        )
        binding.btnDual.text = getString(if (dualView) R.string.player_dual_on else R.string.player_dual_off)
        binding.btnGyro.text = getString(if (gyroEnabled) R.string.player_gyro_on else R.string.player_gyro_off)
        // Shows the percentage for the current level; level 2 gives 100.
        binding.tvZoom.text = getString(R.string.player_zoom_fmt, ZOOM_PERCENT[zoomLevel])
    }

    private fun setupSubtitles() {
        subtitleStyle = PlaybackSubtitleHelper.loadStyle(this)
        applySubtitleStyle()
        binding.btnSubtitle.onClick { showSubtitleMenu() }
    }

    private fun showSubtitleMenu() {
        // Color and position names come from the English or Chinese list picked by the saved app
        // language; size labels are built from the numeric options.
        val en = GalreNiaApp.savedLanguage(this) == GalreNiaApp.LANG_EN
        val entries = listOf<Pair<String, () -> Unit>>(
            getString(R.string.player_subtitle_load) to { pickSubtitle.launch(arrayOf("*/*")) },
            getString(R.string.player_subtitle_offset) to { showSubtitleOffsetDialog() },
            getString(R.string.player_subtitle_size) to {
                // Each choose callback receives the picked index and passes it with the option
                // array to a style update, which updateSubtitleStyle then runs.
                choose(R.string.player_subtitle_size, PlaybackSubtitleHelper.SIZE_OPTIONS.map { "${it.toInt()}sp" }) {
                    updateSubtitleStyle(SubtitleSizeStyleUpdate(PlaybackSubtitleHelper.SIZE_OPTIONS, it))
                }
            },
            getString(R.string.player_subtitle_color) to {
                val names = if (en) PlaybackSubtitleHelper.COLOR_NAMES_EN else PlaybackSubtitleHelper.COLOR_NAMES_ZH
                choose(R.string.player_subtitle_color, names.toList()) {
                    updateSubtitleStyle(SubtitleColorStyleUpdate(PlaybackSubtitleHelper.COLOR_OPTIONS, it))
                }
            },
            getString(R.string.player_subtitle_outline) to { updateSubtitleStyle(SubtitleOutlineToggle) },
            getString(R.string.player_subtitle_position) to {
                val names = if (en) PlaybackSubtitleHelper.POSITION_NAMES_EN else PlaybackSubtitleHelper.POSITION_NAMES_ZH
                choose(R.string.player_subtitle_position, names.toList()) { updateSubtitleStyle(SubtitlePositionStyleUpdate(it)) }
            },
            getString(R.string.player_subtitle_off) to {
                // Turning subtitles off disables the text track type in the track selection;
                // loadSubtitle enables it again.
                player?.let { it.trackSelectionParameters = it.trackSelectionParameters.buildUpon()
                    .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true).build() }
            },
        )
        // Each entry pairs a label with its action, so the dialog's index selects the action
        // directly.
        AlertDialog.Builder(this)
            .setTitle(R.string.player_subtitle)
            .setItems(entries.map { it.first }.toTypedArray()) { _, which -> entries[which].second() }
            .setNegativeButton(R.string.common_cancel, null)
            .show()
    }

    /**
     * List picker with no cancel button; dismissing it runs nothing.
     */
    private fun choose(titleRes: Int, labels: List<String>, onChosen: (Int) -> Unit) {
        AlertDialog.Builder(this)
            .setTitle(titleRes)
            .setItems(labels.toTypedArray()) { _, which -> onChosen(which) }
            .show()
    }

    /** 在当前偏移上再提前/推后；没有字幕时只提示。 */
    private fun showSubtitleOffsetDialog() {
        // The offset is always applied to the original file, never to a copy that was already
        // shifted.
        val source = subtitleSource ?: return showHint(getString(R.string.player_subtitle_none))
        // Labels show seconds; -500 appears as -0.5 in the format.
        val labels = SUBTITLE_OFFSETS_MS.map { getString(R.string.player_subtitle_offset_fmt, it / 1000f) }
        // Example: with a current offset of +500, choosing +2000 reloads the subtitle at +2500.
        choose(R.string.player_subtitle_offset, labels) { loadSubtitle(source, subtitleOffsetMs + SUBTITLE_OFFSETS_MS[it]) }
    }

    /** 字幕样式的统一修改入口：更新、保存并应用到两个字幕视图。 */
    private fun updateSubtitleStyle(update: (PlaybackSubtitleHelper.SubtitleStyle) -> PlaybackSubtitleHelper.SubtitleStyle) {
        // update maps the old style to a new one; the result is saved before it is applied.
        subtitleStyle = update(subtitleStyle)
        PlaybackSubtitleHelper.saveStyle(this, subtitleStyle)
        applySubtitleStyle()
    }

    private fun applySubtitleStyle() {
        val style = subtitleStyle
        // With outline on, text gets a black outline; background and window are transparent, and
        // the null typeface keeps the default font.
        val edge = if (style.outline) CaptionStyleCompat.EDGE_TYPE_OUTLINE else CaptionStyleCompat.EDGE_TYPE_NONE
        val caption = CaptionStyleCompat(style.color, Color.TRANSPARENT, Color.TRANSPARENT, edge, Color.BLACK, null)
        // playerView.subtitleView may be null and is then skipped; both views get the same style,
        // fixed sp size and bottom padding.
        listOfNotNull(binding.playerView.subtitleView, binding.vrSubtitleView).forEach {
            it.setStyle(caption)
            it.setFixedTextSize(TypedValue.COMPLEX_UNIT_SP, style.textSizeSp)
            it.setBottomPaddingFraction(style.getBottomPaddingFraction())
        }
    }

    /** 以 [offsetMs] 重新处理字幕文件并换上，播放位置不变。 */
    private fun loadSubtitle(source: Uri, offsetMs: Long) {
        // Needs both a player and a current video; otherwise the picked file is ignored.
        val p = player ?: return
        val uri = currentUri ?: return
        // A failed preparation keeps the previous subtitle, source and offset and only shows a
        // hint.
        val prepared = prepareSubtitle(source, offsetMs) ?: return showHint(getString(R.string.player_subtitle_failed))
        subtitleSource = source
        subtitleOffsetMs = offsetMs
        // The media item is rebuilt with the new subtitle configuration and resumes at the current
        // position.
        setPlayerMediaItem(this, p, mediaItemFor(uri, prepared), p.currentPosition)
        // Text tracks are enabled again in case the subtitle-off entry disabled them.
        p.trackSelectionParameters = p.trackSelectionParameters.buildUpon()
            .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false).build()
        p.prepare()
        // A zero offset, as after a fresh pick, shows no hint.
        if (offsetMs != 0L) showHint(getString(R.string.player_subtitle_offset_fmt, offsetMs / 1000f))
    }

    /** 编码转换与偏移后的缓存字幕文件及其 MIME 类型；失败为 null。 */
    private fun prepareSubtitle(source: Uri, offsetMs: Long): Pair<Uri, String>? {
        // content URIs take their display name from the resolver; other URIs, or a query with no
        // row, fall back to the last path segment.
        val name = if (source.scheme == "content") {
            contentResolver.query(source, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { if (it.moveToFirst()) it.getString(0) else null }
        } else {
            null
        } ?: source.lastPathSegment.orEmpty()
        // The type is chosen by extension only; movie.ASS maps to SSA, and a missing or unknown
        // extension is treated as SubRip.
        val mime = when (name.substringAfterLast('.', "").lowercase()) {
            "vtt" -> MimeTypes.TEXT_VTT
            "ass", "ssa" -> MimeTypes.TEXT_SSA
            "ttml" -> MimeTypes.APPLICATION_TTML
            else -> MimeTypes.APPLICATION_SUBRIP
        }
        // A null from the helper makes this whole call return null.
        val prepared = PlaybackSubtitleHelper.prepareSubtitleFile(this, source, mime, offsetMs) ?: return null
        return prepared to mime
    }

    private fun mediaItemFor(uri: String, subtitle: Pair<Uri, String>?): MediaItem {
        val builder = MediaItem.Builder().setUri(uri)
        if (subtitle != null) {
            // The default selection flag lets the player select this text track without the user
            // choosing it.
            builder.setSubtitleConfigurations(
                listOf(
                    MediaItem.SubtitleConfiguration.Builder(subtitle.first)
                        .setMimeType(subtitle.second)
                        .setSelectionFlags(C.SELECTION_FLAG_DEFAULT)
                        .build()
                )
            )
        }
        return builder.build()
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun setupVirtualMouse() {
        binding.btnVirtualMouse.setOnClickListener { enterVirtualMouse() }
        binding.vmBtnOpen.setOnClickListener { setVmPanelShown(true) }
        binding.vmBtnHide.setOnClickListener { setVmPanelShown(false) }
        binding.vmBtnExit.setOnClickListener { exitVirtualMouse() }
        // 分屏时右半屏画出左侧面板的镜像（给右眼看）。
        binding.vmMirrorHost.addView(object : View(this) {
            // Draws the panel host's contents each time it draws; updateDwell invalidates it on
            // every tick while it is visible, so the ring stays in step.
            override fun onDraw(canvas: Canvas) = binding.vmPanelHost.draw(canvas)
        }, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        // 在屏幕上拖动即移动光标（触控板方式）。
        binding.virtualMouseLayer.setOnTouchListener { layer, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    vmLastX = event.x
                    vmLastY = event.y
                }
                MotionEvent.ACTION_MOVE -> {
                    // Only the difference between move events moves the cursor, so lifting and
                    // touching again continues from the cursor's current position.
                    moveCursor(vmX + event.x - vmLastX, vmY + event.y - vmLastY, layer)
                    vmLastX = event.x
                    vmLastY = event.y
                }
            }
            // Consumes every touch so nothing under the layer receives it while the mode is on.
            true
        }
    }

    /** 控制行移入虚拟鼠标面板，光标置于（分屏时左半屏的）中央。 */
    private fun enterVirtualMouse() {
        // Repeated calls are ignored so the rows are not captured twice.
        if (vmActive) return
        vmActive = true
        // Controls are hidden before their rows are moved out of bottomPanel.
        showControls(false)
        // 先记下全部原位置再移动，移走一行会改变后面各行的位置。
        val rows = listOf(binding.rowPlayControl, binding.rowDisplay)
        // Example: with rowPlayControl at index 1 and rowDisplay at 3, both indices are recorded
        // before either row is removed.
        rows.mapTo(vmRows) { VmPortraitRowChild(it, binding.bottomPanel.indexOfChild(it)) }
        rows.forEach { row ->
            binding.bottomPanel.removeView(row)
            binding.vmPanelContainer.addView(row)
        }
        binding.virtualMouseLayer.visibility = View.VISIBLE
        setVmPanelShown(true)
        // 图层刚显示、尚未布局：布局后再把光标放到中央。
        val layer = binding.virtualMouseLayer
        // In dual view the center of the left half lies at a quarter of the width; otherwise it
        // lies at half the width.
        layer.post { moveCursor(layer.width / (if (dualView) 4f else 2f), layer.height / 2f, layer) }
        // Dwell polling starts with the mode and stops only in exitVirtualMouse.
        handler.post(dwellTick)
    }

    /** 控制行按原位置（[VirtualMouseRowIndexComparator] 排序后依次插回）还给底部控制区。 */
    private fun exitVirtualMouse() {
        if (!vmActive) return
        vmActive = false
        handler.removeCallbacks(dwellTick)
        // Rows are inserted again in ascending original index so earlier rows are in place before
        // later ones.
        vmRows.sortWith(VirtualMouseRowIndexComparator())
        vmRows.forEach { row ->
            binding.vmPanelContainer.removeView(row.view)
            // The index is capped at childCount so an insert never goes past the end of the panel.
            binding.bottomPanel.addView(row.view, row.index.coerceAtMost(binding.bottomPanel.childCount))
        }
        vmRows.clear()
        binding.virtualMouseLayer.visibility = View.GONE
        showControls(true)
    }

    private fun setVmPanelShown(shown: Boolean) {
        // INVISIBLE keeps the panel host's layout size; the mirror panel and mirror cursor appear
        // only in dual view.
        binding.vmPanelHost.visibility = if (shown) View.VISIBLE else View.INVISIBLE
        binding.vmMirrorHost.visibility = if (shown && dualView) View.VISIBLE else View.GONE
        binding.vmCursorMirror.visibility = if (dualView) View.VISIBLE else View.GONE
    }

    /** 光标限制在图层内（分屏时左半屏），镜像光标在右半屏同一位置。 */
    private fun moveCursor(x: Float, y: Float, layer: View) {
        // In dual view the cursor stays in the left half and the mirror is shifted by that half
        // width; width 1000 and x 700 clamp to 500, with the mirror at 1000.
        val width = if (dualView) layer.width / 2f else layer.width.toFloat()
        // coerceAtLeast(0) keeps the range valid before layout, while width or height is still
        // zero.
        vmX = x.coerceIn(0f, width.coerceAtLeast(0f))
        vmY = y.coerceIn(0f, layer.height.toFloat().coerceAtLeast(0f))
        // Translation centers the cursor image on the point rather than placing its corner there.
        binding.vmCursor.translationX = vmX - binding.vmCursor.width / 2f
        binding.vmCursor.translationY = vmY - binding.vmCursor.height / 2f
        binding.vmCursorMirror.translationX = binding.vmCursor.translationX + width
        binding.vmCursorMirror.translationY = binding.vmCursor.translationY
    }

    /** 光标停在同一个可点控件上：进度环填满即点击一次（移开后才会再次点击）。 */
    private fun updateDwell() {
        // Hit-testing walks the virtual mouse layer's view tree at the cursor point.
        val target = clickableAt(binding.virtualMouseLayer)
        val now = android.os.SystemClock.uptimeMillis()
        if (target !== dwellTarget) {
            dwellTarget = target
            dwellStart = now
            dwellClicked = false
        }
        // Example: 750 ms on the same target gives progress 0.5; at 1500 ms the target is clicked
        // once and progress stays 0 until the cursor leaves.
        var progress = if (target == null || dwellClicked) 0f else (now - dwellStart) / DWELL_MS.toFloat()
        if (target != null && progress >= 1f) {
            dwellClicked = true
            progress = 0f
            target.performClick()
        }
        binding.vmDwellRing.progress = progress
        binding.vmDwellRingMirror.progress = progress
        // The mirror repaints only when invalidated, so it is redrawn on every tick to show the
        // new ring.
        if (binding.vmMirrorHost.visibility == View.VISIBLE) binding.vmMirrorHost.getChildAt(0).invalidate()
    }

    /** 光标下最上层的可点击、可见控件。 */
    private fun clickableAt(root: View): View? {
        // Hidden subtrees and both cursor views are excluded, so the cursor never hits itself.
        if (root.visibility != View.VISIBLE || root === binding.vmCursor || root === binding.vmCursorMirror) return null
        val location = IntArray(2)
        binding.virtualMouseLayer.getLocationInWindow(location)
        // The cursor point is converted to window coordinates so it can be compared with each
        // view's window position.
        val x = location[0] + vmX
        val y = location[1] + vmY
        if (root is android.view.ViewGroup) {
            // Children are tried from last to first, so the topmost drawn child wins, and a hit
            // child is returned before its parent is checked.
            for (i in root.childCount - 1 downTo 0) clickableAt(root.getChildAt(i))?.let { return it }
        }
        // A clickable parent matches only when no child matched; views that are not clickable
        // never match.
        if (!root.isClickable) return null
        root.getLocationInWindow(location)
        val inside = x >= location[0] && x < location[0] + root.width && y >= location[1] && y < location[1] + root.height
        return if (inside) root else null
    }

    /** 点击控件后重新计时自动隐藏。 */
    private fun View.onClick(action: () -> Unit) = setOnClickListener {
        action()
        resetHideTimer()
    }

    private fun togglePlayPause() {
        val p = player ?: return
        // Pausing also saves the position at once, not only in onPause.
        if (p.playWhenReady) {
            p.pause()
            savePosition()
        } else {
            // An idle player, as after an error, is prepared again, and an ended one restarts from
            // 0 before playing.
            if (p.playbackState == Player.STATE_IDLE) p.prepare()
            if (p.playbackState == Player.STATE_ENDED) p.seekTo(0)
            p.play()
        }
    }

    private fun seekBy(direction: Int) {
        val p = player ?: return
        val step = VrSettings.getSeekStepSec(this)
        // Example: a 10 s step back from 5 s gives -5000, clamped to 0; a forward step is capped
        // at the duration only when the duration is known.
        val target = (p.currentPosition + direction * step * 1000L).coerceAtLeast(0)
        p.seekTo(if (durationMs() > 0) target.coerceAtMost(durationMs()) else target)
        showHint(getString(if (direction > 0) R.string.player_seek_forward_fmt else R.string.player_seek_back_fmt, step))
    }

    private fun cyclePlayMode() {
        // Cycles in enum order and wraps from the last mode to the first.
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
        // The one-element holder is filled after the rows exist, so each row's action can reach
        // the dialog that contains it.
        val holder = arrayOfNulls<AlertDialog>(1)
        val rows = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        items.forEachIndexed { i, item ->
            val action = PlaylistItemSelectAction(holder, i, this)
            rows.addView(TextView(this).apply {
                text = getString(R.string.player_playlist_row_fmt, i + 1, item.title.ifBlank { fileNameOf(item.uri) })
                // Highlights the row whose index equals the queue's current index.
                val color = if (i == PlaybackQueue.currentIndex) R.color.accent_blue else R.color.text_primary
                setTextColor(getColor(color))
                // Padding is given in dp and converted to pixels.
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
                // The chosen speed is applied, shown on the button, and the dialog closes.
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
        // Each option pairs an audio group with a track index in it; unsupported tracks are left
        // out.
        val options = p.currentTracks.groups.filter { it.type == C.TRACK_TYPE_AUDIO }
            .flatMap { group -> (0 until group.length).filter { group.isTrackSupported(it) }.map { group to it } }
        if (options.isEmpty()) {
            showHint(getString(R.string.player_no_audio_track))
            return
        }
        val labels = options.mapIndexed { i, (group, track) ->
            val format = group.getTrackFormat(track)
            // A null label or language is dropped, and the remaining parts are joined with a
            // middle dot.
            listOfNotNull(getString(R.string.player_audio_track_fmt, i + 1), format.label, format.language)
                .joinToString(" · ")
        }.toTypedArray()
        // -1 when no track is selected, which leaves no item checked.
        val checked = options.indexOfFirst { (group, track) -> group.isTrackSelected(track) }
        AlertDialog.Builder(this)
            .setTitle(R.string.player_audio_track)
            .setSingleChoiceItems(labels, checked) { dialog, which ->
                val (group, track) = options[which]
                // The override replaces any earlier override for the audio type and forces the
                // chosen track.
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
            // Returning true from onDown lets the detector keep receiving the rest of the gesture.
            override fun onDown(e: MotionEvent): Boolean = true

            override fun onSingleTapUp(e: MotionEvent): Boolean {
                if (locked) showUnlockButton() else showControls(!controlsVisible)
                return true
            }

            override fun onLongPress(e: MotionEvent) {
                val p = player ?: return
                // Fast play starts only while playing and unlocked; the normal speed comes back
                // when the finger lifts.
                if (locked || !p.playWhenReady) return
                longPressing = true
                val fast = VrSettings.getLongPressSpeed(this@PlayerActivity)
                p.setPlaybackSpeed(fast)
                binding.tvSpeedBadge.text = getString(R.string.player_long_press_fmt, fast.toString())
                binding.tvSpeedBadge.visibility = View.VISIBLE
            }

            override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
                // Only mostly vertical scrolls change brightness; horizontal ones and scrolls
                // during a long press are ignored.
                if (locked || longPressing || abs(distanceY) <= abs(distanceX)) return false
                val height = binding.root.height.takeIf { it > 0 } ?: return false
                // 上滑变亮：distanceY 为正表示手指向上移动。
                val base = if (brightness < 0) 0.5f else brightness
                // A full-height swipe covers the whole range; from 0.5, a swipe up of a quarter
                // height gives 0.75, and the lower bound keeps the value positive so it never
                // returns to -1.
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
        // The root consumes every touch; finger up or cancel ends fast play and saves the
        // brightness once.
        binding.root.setOnTouchListener { _, event ->
            detector.onTouchEvent(event)
            if (event.actionMasked == MotionEvent.ACTION_UP || event.actionMasked == MotionEvent.ACTION_CANCEL) {
                if (longPressing) {
                    longPressing = false
                    // Restores the user-chosen speed, not 1x.
                    player?.setPlaybackSpeed(speed)
                    binding.tvSpeedBadge.visibility = View.GONE
                }
                if (adjustingBrightness) {
                    adjustingBrightness = false
                    VrSettings.setBrightness(this, brightness)
                    // The indicator stays for HINT_MS after lifting; a new swipe cancels that
                    // pending hide.
                    handler.postDelayed(hideBrightnessRunnable, HINT_MS)
                }
            }
            true
        }
    }

    private fun applyBrightness() {
        window.attributes = window.attributes.apply {
            // -1 maps to BRIGHTNESS_OVERRIDE_NONE so the window follows the system setting.
            screenBrightness = if (brightness < 0) WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE else brightness
        }
    }

    /** 显示或隐藏顶栏与底部控制区；锁定时始终隐藏。 */
    fun showControls(show: Boolean) {
        // locked overrides show, so no caller can reveal the controls while locked.
        controlsVisible = show && !locked
        val visibility = if (controlsVisible) View.VISIBLE else View.GONE
        binding.topBar.visibility = visibility
        binding.bottomPanel.visibility = visibility
        resetHideTimer()
    }

    /** 播放中且控件可见时，[HIDE_DELAY_MS] 后自动隐藏控件。 */
    fun resetHideTimer() {
        handler.removeCallbacks(hideControlsRunnable)
        // Example: while paused or while dragging the seek bar, the controls stay until the user
        // taps.
        if (controlsVisible && !seeking && player?.playWhenReady == true) {
            handler.postDelayed(hideControlsRunnable, HIDE_DELAY_MS)
        }
    }

    private fun showUnlockButton() {
        binding.btnUnlock.visibility = View.VISIBLE
        handler.removeCallbacks(hideUnlockRunnable)
        // Each call restarts the full display time.
        handler.postDelayed(hideUnlockRunnable, UNLOCK_SHOW_MS)
    }

    private fun showHint(text: String) {
        binding.tvHint.text = text
        binding.tvHint.visibility = View.VISIBLE
        handler.removeCallbacks(hideHintRunnable)
        // Each new hint restarts the delay, so back-to-back hints each get the full HINT_MS.
        handler.postDelayed(hideHintRunnable, HINT_MS)
    }

    private fun updatePlayPauseIcon() {
        // The icon follows playWhenReady, so it shows pause even while buffering.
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
        // The seek bar works in whole seconds; an unknown duration gives max 0.
        binding.seekBar.max = (duration / 1000).toInt()
        binding.seekBar.progress = (p.currentPosition / 1000).toInt()
        binding.tvTime.text = timeText(p.currentPosition, duration)
    }

    /** 时长未知时为 0。 */
    private fun durationMs(): Long = player?.duration?.takeIf { it > 0 } ?: 0L

    private fun timeText(positionMs: Long, durationMs: Long) = "${formatTime(positionMs)} / ${formatTime(durationMs)}"

    private fun formatTime(ms: Long): String {
        // Example: 3 725 000 ms gives 1:02:05, 65 000 ms gives 01:05, and negative values show
        // 00:00.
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
     * 服务端额度快照加未上报秒数用完、或服务端判定用完时暂停并引导开通会员。会员不计时。
     */
    private fun countPlaySecond() {
        // Called from quotaTick once per second that was actually played.
        if (!UserSession.isLoggedIn(this)) {
            PlayQuotaLocal.addGuestUsedSeconds(this, 1)
            if (PlayQuotaLocal.isGuestLimitReached(this)) stopForQuota(QuotaGate.Mode.LOGIN)
        } else if (!UserSession.isVipActive(this)) {
            unreportedSeconds++
            val used = PlayQuotaLocal.serverUsedSeconds(this) + unreportedSeconds
            // Example: a server snapshot of 1790 s plus 12 unreported seconds against an 1800 s
            // limit gives 1802 and stops playback.
            if (used >= PlayQuotaLocal.serverDailyLimitSeconds(this)) stopForQuota(QuotaGate.Mode.VIP)
            // If a heartbeat is already running, the count keeps growing and a later tick tries
            // again.
            if (unreportedSeconds >= HEARTBEAT_EVERY_SECONDS) sendHeartbeat()
        }
    }

    /** 在后台线程上报未上报的秒数并保存服务端额度；1004/1005 与会员页一样处理（退出登录并提示）。 */
    private fun sendHeartbeat() {
        val token = UserSession.token(this)
        // Nothing is sent without a token, while another request runs, or with zero seconds.
        if (token.isNullOrEmpty() || heartbeatRunning || unreportedSeconds <= 0) return
        // The seconds are moved out of the counter before the thread starts, so ticks during the
        // request start a new batch.
        val seconds = unreportedSeconds
        unreportedSeconds = 0
        heartbeatRunning = true
        // The network call runs off the main thread; all state and UI changes come back through
        // runOnUiThread.
        Thread {
            var limitReached = false
            var message: String? = null
            var failed = false
            try {
                val result = ServerApi.heartbeat(token, seconds)
                PlayQuotaLocal.saveServerQuota(this, result.todayUsedSeconds, result.dailyLimitSeconds)
                limitReached = result.limitReached
            } catch (e: Exception) {
                // The ban check runs first; only an ApiException with the code checked here logs
                // out with the expired message, and any other error counts as a failure.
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
                // The seconds are restored even when the activity is finishing, but no UI is
                // touched then.
                if (isFinishing || isDestroyed) return@runOnUiThread
                message?.let { Toast.makeText(this, it, Toast.LENGTH_LONG).show() }
                // 本地快照已先暂停并引导时不再弹第二个引导页。
                if (limitReached && player?.isPlaying == true) stopForQuota(QuotaGate.Mode.VIP)
            }
        }.start()
    }

    private fun stopForQuota(mode: QuotaGate.Mode) {
        // Pauses and shows the controls before opening the quota gate in the given mode.
        player?.pause()
        showControls(true)
        QuotaGate.start(this, mode)
    }

    /**
     * Rounds to the nearest pixel; 20 dp at density 2.75 gives 55.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density + 0.5f).toInt()

    override fun onPause() {
        super.onPause()
        // Position and heartbeat are flushed on every pause, so leaving the screen reports the
        // pending seconds.
        savePosition()
        player?.pause()
        sendHeartbeat()
    }

    override fun onDestroy() {
        savePosition()
        // Posted runnables are removed before the player is released, so no tick touches a
        // released player; the player is set to null so a late heartbeat result finds no player.
        handler.removeCallbacksAndMessages(null)
        seekPreview.release()
        player?.release()
        player = null
        super.onDestroy()
    }
}
