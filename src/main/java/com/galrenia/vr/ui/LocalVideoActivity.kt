/*
 * Shows the large video files found on external storage, and lets the user search, sort, play and
 * manage them with single-item or multi-select file operations. A background recursive scan fills
 * videoList, which holds the full sorted results. applySearchFilter copies the matching entries
 * into shownVideos, which the adapter reads by reference. Scan results also go into the companion
 * fields cachedVideoList and hasScanned, so a new instance of the activity reuses them instead of
 * scanning again. File operations pass through runFileOp or runBatchOp, which check storage access
 * and hold the fileOpRunning flag. Each runs its task on a worker thread and hands the result to a
 * handler object on the UI thread. The single and multi clipboards are kept mutually exclusive,
 * and together with selectionMode they decide which bottom bar is visible.
 */
package com.galrenia.vr.ui

import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galrenia.vr.R
import com.galrenia.vr.databinding.ActivityLocalVideoBinding
import com.galrenia.vr.settings.VrSettings
import com.galrenia.vr.util.FileDetailsDialog
import com.galrenia.vr.util.FileOpError
import com.galrenia.vr.util.FileOpHelper
import com.galrenia.vr.util.FileOpResult
import com.galrenia.vr.util.MediaThumbCache
import com.galrenia.vr.util.NameValidation
import com.galrenia.vr.util.QuotaGate
import com.galrenia.vr.util.StorageAccess
import com.galrenia.vr.util.TifVipGate
import com.galrenia.vr.util.VideoSort
import com.galrenia.vr.util.VideoSortMode
import java.io.File
import java.text.DecimalFormat

class LocalVideoActivity : BaseActivity() {

    /**
     * When true, taps and long presses toggle membership in selectedFiles instead of playing a
     * file or opening the menu. The adapter reads this through its isMultiSelect lambda on every
     * bind.
     */
    private var selectionMode = false
    /**
     * A linked set keeps selection order, so batch operations receive files in the order they were
     * picked. Set semantics also let toggleSelection rely on the return value of add.
     */
    private val selectedFiles = linkedSetOf<File>()

    companion object {
        private const val REQUEST_PICK_FOLDER = 1002
        // The scan root is depth 0, and a directory at depth 8 is still listed. Its subdirectories
        // are called with depth 9 and return at once.
        private const val MAX_SCAN_DEPTH = 8
        // Request code for the legacy runtime-permission path; onRequestPermissionsResult only
        // acts on this code.
        private const val REQUEST_PERMISSION = 1001
        private const val KEY_SCROLL_POSITION = "local_scroll_position"
        private const val KEY_SCROLL_OFFSET = "local_scroll_offset"

        // Companion state outlives any single activity instance. onCreate copies this list instead
        // of rescanning when hasScanned is true and storage access is still granted.
        private val cachedVideoList = mutableListOf<File>()
        // Set to true only on the UI thread after a scan finishes. Every forced rescan clears
        // cachedVideoList and resets this flag first.
        private var hasScanned = false

        // Compared against lowercased directory names, so ".Thumbnails" and "Android" are skipped
        // too, at any depth.
        private val SKIP_DIRS = setOf(
            "android", "cache", ".thumbnails", "lost.dir", ".trash"
        )

    }

    private lateinit var binding: ActivityLocalVideoBinding
    private val videoList = mutableListOf<File>()
    private val shownVideos = mutableListOf<File>()
    /**
     * Built once, on the first image row that needs it, and shared by every row. It is lazy
     * because it needs the activity's resources, which are not ready at construction time.
     */
    private val imageIcon: android.graphics.drawable.Drawable by lazy {
        FileOpHelper.createImageIcon(this, dp(24))
    }
    private var adapter: VideoAdapter? = null
    /**
     * Trimmed search text; an empty string means no filtering at all.
     */
    private var searchQuery = ""
    /**
     * Together with baseEmptyVisible, remembers what tvEmpty showed before the "no search result"
     * message replaced it, so the old state can be put back.
     */
    private var baseEmptyText: CharSequence = ""
    /**
     * True while tvEmpty shows the search-miss message. The next applySearchFilter call restores
     * the saved text and visibility before filtering again.
     */
    private var searchNoResultShown = false
    private var baseEmptyVisible = false
    /**
     * Set when the user is sent toward the all-files settings screen. onResume checks it to start
     * a fresh scan once access has been granted.
     */
    private var awaitingStoragePermission = false
    // 文件剪贴板：复制/剪切后在此暂存，粘贴时移动/复制到目标目录。
    var fileClipboard: FileOpHelper.Clipboard? = null
    // 多选剪贴板（批量复制/剪切）；与 fileClipboard 互斥——写入一个时清空另一个。
    var multiClipboard: FileOpHelper.MultiClipboard? = null
    /**
     * Together with savedTopOffset, this is the in-memory scroll state. It is read from the saved
     * bundle in onCreate, refreshed in onPause, and applied in onResume.
     */
    private var savedFirstPosition = 0
    private var savedTopOffset = 0

    /**
     * Scroll values are read before the views exist. They are only applied later, in onResume.
     * initViews must run before applySearchFilter, because applySearchFilter dereferences adapter
     * with !!.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        savedFirstPosition = savedInstanceState?.getInt(KEY_SCROLL_POSITION, 0) ?: 0
        savedTopOffset = savedInstanceState?.getInt(KEY_SCROLL_OFFSET, 0) ?: 0
        binding = ActivityLocalVideoBinding.inflate(layoutInflater)
        setContentView(binding.root)

        MediaThumbCache.init(this)
        initViews()

        // Reuse path: copies the cached scan and re-sorts it with the current sort settings rather
        // than keeping the cached order. It then rebuilds shownVideos without touching the disk.
        if (hasScanned && StorageAccess.hasAccess(this)) {
            videoList.clear()
            videoList.addAll(cachedVideoList)
            sortVideoList()
            binding.tvEmpty.visibility = View.GONE
            applySearchFilter()
        } else {
            checkPermissionAndScan()
        }
    }


    /**
     * Restores the scroll position on every resume. If the user is returning from the all-files
     * settings with access now granted, it drops the cache so checkPermissionAndScan does a full
     * scan.
     */
    override fun onResume() {
        super.onResume()
        restoreListScroll()
        if (awaitingStoragePermission && com.galrenia.vr.util.StorageAccess.hasAccess(this)) {
            awaitingStoragePermission = false
            cachedVideoList.clear()
            hasScanned = false
            checkPermissionAndScan()
        }
    }

    /**
     * Captures the scroll position before the activity leaves the foreground, so the next onResume
     * can restore it.
     */
    override fun onPause() {
        saveListScroll()
        super.onPause()
    }

    /**
     * Re-captures the current position so the bundle holds the latest values, whatever order the
     * platform calls onPause and this method in.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        saveListScroll()
        outState.putInt(KEY_SCROLL_POSITION, savedFirstPosition)
        outState.putInt(KEY_SCROLL_OFFSET, savedTopOffset)
        super.onSaveInstanceState(outState)
    }


    private var isScanned = false


    /**
     * The adapter is given shownVideos itself, not a copy. Later clear and addAll calls in
     * applySearchFilter become visible after notifyDataSetChanged.
     */
    private fun initViews() {
        binding.btnBack.setOnClickListener { finish() }
        binding.btnSort.setOnClickListener { showSortDialog() }

        // 列表项点击：普通模式播放，多选模式切换勾选；长按：普通模式弹出文件菜单，多选模式切换勾选。
        adapter = VideoAdapter(
            shownVideos,
            onClick = { file ->
                if (selectionMode) toggleSelection(file) else handleItemClick(file)
            },
            onLongClick = { file ->
                if (selectionMode) toggleSelection(file) else showFileMenu(file)
            },
            isMultiSelect = { selectionMode },
            isSelected = { selectedFiles.contains(it) }
        )
        binding.recyclerViewVideos.layoutManager = LinearLayoutManager(this)
        binding.recyclerViewVideos.adapter = adapter

        initSearch()

        binding.cardChooseFolder.setOnClickListener {
            startActivity(Intent(this, FolderBrowseActivity::class.java))
        }

        // Clearing the cache and the flag forces the result to reflect what is on disk now, not an
        // earlier scan.
        binding.cardScanAll.setOnClickListener {
            cachedVideoList.clear()
            hasScanned = false
            checkPermissionAndScan()
        }

        // 底部操作条（粘贴 / 新建文件夹 / 取消）
        binding.actionBar.visibility = View.GONE
        binding.btnBarPaste.setOnClickListener { pasteFromActionBar() }
        binding.btnBarNewFolder.setOnClickListener { showNewFolderDialog() }
        binding.btnBarCancel.setOnClickListener { cancelClipboard() }

        // 多选底部操作条
        binding.multiSelectBar.visibility = View.GONE
        binding.btnSelAll.setOnClickListener { selectAllShown() }
        binding.btnSelCopy.setOnClickListener { batchCopySelected(false) }
        binding.btnSelCut.setOnClickListener { batchCopySelected(true) }
        binding.btnSelDelete.setOnClickListener { batchDeleteSelected() }
        binding.btnSelCancel.setOnClickListener { exitSelectionMode() }
    }

    /**
     * Example: selectionMode true with a clipboard set shows only multiSelectBar. selectionMode
     * false with a clipboard set shows only actionBar. With neither, both bars are hidden.
     */
    fun updateActionBar() {
        // 多选模式优先于剪贴板操作条：两者不同时显示。
        val hasClipboard = fileClipboard != null || multiClipboard != null
        binding.actionBar.visibility = if (!selectionMode && hasClipboard) View.VISIBLE else View.GONE
        binding.multiSelectBar.visibility = if (selectionMode) View.VISIBLE else View.GONE
        if (selectionMode) {
            binding.tvSelectionInfo.text = getString(
                R.string.lops_selected_count_fmt, selectedFiles.size
            )
        }
    }

    /** 记录列表首个可见项及其偏移，用于返回页面时恢复滚动位置。 */
    private fun saveListScroll() {
        // Returns early if the list has not been set up yet. It also returns when no row is laid
        // out, so the last saved values are kept.
        if (adapter == null) return
        val recyclerView = binding.recyclerViewVideos
        val lm = recyclerView.layoutManager as? LinearLayoutManager ?: return
        val firstPosition = lm.findFirstVisibleItemPosition()
        if (firstPosition == RecyclerView.NO_POSITION) return
        val firstView = lm.findViewByPosition(firstPosition) ?: return
        savedFirstPosition = firstPosition
        // The offset is measured from the list's top padding, so scrollToPositionWithOffset puts
        // the row back at the same pixel. For example, a row scrolled 30px above the padding edge
        // gives -30.
        savedTopOffset = firstView.top - recyclerView.paddingTop
    }

    /**
     * Nothing is restored for an empty list.
     */
    private fun restoreListScroll() {
        if (adapter == null || adapter!!.itemCount <= 0) return
        val lm = binding.recyclerViewVideos.layoutManager as? LinearLayoutManager ?: return
        // Posted so it runs after the pending layout pass. itemCount is checked again inside
        // because the list may have emptied in between. The saved position is clamped: a saved 40
        // with only 12 rows becomes 11.
        binding.recyclerViewVideos.post {
            if (adapter!!.itemCount <= 0) return@post
            val pos = savedFirstPosition.coerceIn(0, adapter!!.itemCount - 1)
            lm.scrollToPositionWithOffset(pos, savedTopOffset)
        }
    }


    /** 底部操作条"粘贴"：粘贴到存储根目录（扫描根）。 */
    private fun pasteFromActionBar() {
        // The single-file clipboard takes precedence and pastes into the external storage root.
        // The multi clipboard path leaves the target check to pasteMultiTo.
        val clip = fileClipboard
        if (clip != null) {
            val targetDir = Environment.getExternalStorageDirectory()
            if (targetDir != null && targetDir.isDirectory) {
                pasteFromClipboard(clip.file, targetDir)
                return
            }
            toast(getString(R.string.lops_paste_no_target))
            return
        }
        multiClipboard ?: return
        // When a single-file clipboard exists, the multi clipboard is not consulted.
        pasteMultiTo(Environment.getExternalStorageDirectory())
    }

    /** 取消剪贴板（关闭悬浮条）。 */
    private fun cancelClipboard() {
        fileClipboard = null
        multiClipboard = null
        updateActionBar()
        Toast.makeText(this, getString(R.string.lops_clipboard_cleared), Toast.LENGTH_SHORT).show()
    }


    /**
     * Clears both clipboards from the file menu, with the same bar refresh and toast as
     * cancelClipboard.
     */
    private fun clearClipboards() {
        fileClipboard = null
        multiClipboard = null
        updateActionBar()
        Toast.makeText(this, getString(R.string.lops_clipboard_cleared), Toast.LENGTH_SHORT).show()
    }

    /** 悬浮条"+"：在 剪贴板所在目录 / 多选剪贴板首个文件所在目录 下新建文件夹。 */
    private fun showNewFolderDialog() {
        // The new folder goes next to the clipboard content. For a multi clipboard, only the first
        // file's parent is used.
        if (fileOpRunning) { toastBusy(); return }
        val clip = fileClipboard
        val parentDir = if (clip != null) clip.file.parentFile
            else multiClipboard?.files?.firstOrNull()?.parentFile
        if (parentDir == null || !parentDir.isDirectory) {
            toast(getString(R.string.lops_paste_no_target))
            return
        }
        val input = EditText(this).apply {
            hint = getString(R.string.lops_new_folder_hint)
            setSingleLine(true)
            setPadding(dp(20), dp(8), dp(20), dp(8))
        }
        // The positive button gets a null listener here and is rewired in setOnShowListener. That
        // way an invalid name shows a toast but keeps the dialog open. The button only exists once
        // the dialog is shown.
        val dialog = AlertDialog.Builder(this)
            .setTitle(R.string.lops_new_folder_title)
            .setView(input)
            .setPositiveButton(R.string.lops_new_folder, null)
            .setNegativeButton(R.string.common_cancel, null)
            .create()
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val name = input.text.toString().trim()
                // Validates against an empty old name. An UNCHANGED result is reported with the
                // same "empty name" message.
                when (FileOpHelper.validateNewName(name, "")) {
                    NameValidation.EMPTY, NameValidation.UNCHANGED ->
                        toast(getString(R.string.lops_name_empty))
                    NameValidation.ILLEGAL ->
                        toast(getString(R.string.lops_name_illegal))
                    NameValidation.OK -> {
                        dialog.dismiss()
                        // The dialog is dismissed before the operation starts. The result handler
                        // receives parentDir to act on the outcome.
                        runFileOp(CreateDirectoryTask(parentDir, name), CreateFolderResultHandler(this, parentDir))
                    }
                }
            }
        }
        dialog.show()
        // Focus is requested after show() so the field is ready for typing.
        input.requestFocus()
    }

    /**
     * The list can be stale since the last scan, so a vanished file produces a toast instead of
     * launching the player.
     */
    private fun handleItemClick(file: File) {
        hideKeyboard()
        if (!file.exists()) {
            // 源文件已不存在
            Toast.makeText(this, getString(R.string.lops_source_missing), Toast.LENGTH_SHORT).show()
            return
        }
        playVideo(file)
    }

    /** 用应用内图片预览页打开图片。 */
    private fun openImagePreview(clicked: File) {
        // 图片集合 = 当前 shownVideos 中所有图片（保持顺序），点击项作为起始页。
        // TIFF 对非 VIP 过滤。
        val images = shownVideos.filter {
            FileOpHelper.isImageFile(it) && (TifVipGate.isVip(this) || !TifVipGate.isTiffName(it.name))
        }
        val startIndex = images.indexOf(clicked).takeIf { it >= 0 } ?: return
        val uris = ArrayList(images.map { Uri.fromFile(it).toString() })
        val titles = ArrayList(images.map { it.name })
        val intent = Intent(this, ImagePreviewActivity::class.java).apply {
            putStringArrayListExtra("extra_image_uris", uris)
            putStringArrayListExtra("extra_image_titles", titles)
            putExtra("extra_start_index", startIndex)
        }
        startActivity(intent)
    }

    /**
     * Only the visible entries that VideoSort accepts as video names are queued. For example,
     * shown [a.mp4, b.jpg, c.mkv] with c.mkv clicked queues [a, c] starting at index 1. If the
     * clicked file is not in that list, the queue is left as it was, and the player is still
     * started with its URI.
     */
    private fun playVideo(file: File) {
        // 视频播放队列与图片分离：仅把当前展示列表中的视频文件入队，起始编号=点击项对应的视频下标。
        val videos = shownVideos.filter { VideoSort.isVideoFileName(it.name) }
        val videoIndex = videos.indexOf(file)
        if (videoIndex >= 0) {
            val items = videos.map {
                com.galrenia.vr.playback.PlayItem(
                    Uri.fromFile(it).toString(),
                    it.name
                )
            }
            com.galrenia.vr.playback.PlaybackQueue.setPlaylist(items, videoIndex)
        }
        val intent = Intent(this, PlayerActivity::class.java).apply {
            putExtra("video_uri", Uri.fromFile(file).toString())
        }
        // The launch goes through QuotaGate.startPlayerOrPrompt instead of calling startActivity
        // directly.
        QuotaGate.startPlayerOrPrompt(this, intent)
    }

    /**
     * items and actions are parallel lists. The index chosen in the dialog picks the action, and
     * getOrNull ignores an out-of-range index.
     */
    private fun showFileMenu(file: File) {
        val items = mutableListOf<String>()
        val actions = mutableListOf<() -> Unit>()

        items += getString(R.string.lops_multi_select); actions += { enterSelectionMode(file) }
        items += getString(R.string.details_menu); actions += { showFileDetails(file) }
        items += getString(R.string.lops_rename); actions += { showRenameDialog(file) }
        items += getString(R.string.lops_copy); actions += { setClipboard(file, isCut = false) }
        items += getString(R.string.lops_cut); actions += { setClipboard(file, isCut = true) }
        items += getString(R.string.lops_delete); actions += { confirmDelete(file) }

        val single = fileClipboard
        val multi = multiClipboard
        // Paste and clear-clipboard entries are added only while either clipboard holds something.
        // The paste entry is an object usable as a () -> Unit action, built from the single
        // clipboard and the pressed file.
        if (single != null || multi != null) {
            items += getString(R.string.lops_paste)
            actions += PasteIntoParentAction(single, this, file)
            items += getString(R.string.lops_clear_clipboard); actions += { clearClipboards() }
        }

        AlertDialog.Builder(this)
            .setTitle(file.name)
            .setItems(items.toTypedArray()) { _, which -> actions.getOrNull(which)?.invoke() }
            .setNegativeButton(R.string.common_cancel, null)
            .show()
    }

    /**
     * Refuses to open while an operation is running. runFileOp checks the same flag again when the
     * rename is confirmed.
     */
    private fun showRenameDialog(file: File) {
        if (fileOpRunning) { toastBusy(); return }
        val input = EditText(this).apply {
            setText(file.name)
            // Places the cursor after the current name so the user can edit the end of it straight
            // away.
            setSelection(text.length)
            hint = getString(R.string.lops_rename_hint)
            setSingleLine(true)
            setPadding(dp(20), dp(8), dp(20), dp(8))
        }
        val dialog = AlertDialog.Builder(this)
            .setTitle(R.string.lops_rename_title)
            .setView(input)
            .setPositiveButton(R.string.lops_rename, null)
            .setNegativeButton(R.string.common_cancel, null)
            .create()
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val newName = input.text.toString().trim()
                // Unlike the new-folder dialog, an unchanged name gets its own message here.
                when (FileOpHelper.validateNewName(newName, file.name)) {
                    NameValidation.EMPTY -> toast(getString(R.string.lops_name_empty))
                    NameValidation.UNCHANGED -> toast(getString(R.string.lops_name_unchanged))
                    NameValidation.ILLEGAL -> toast(getString(R.string.lops_name_illegal))
                    NameValidation.OK -> {
                        dialog.dismiss()
                        runFileOp(RenameTask(file, newName), LocalVideoRenameResultHandler(this, newName, file))
                    }
                }
            }
        }
        dialog.show()
        input.requestFocus()
    }

    /**
     * The message is worded differently for folders and files. The delete only starts from the
     * positive button.
     */
    private fun confirmDelete(file: File) {
        if (fileOpRunning) { toastBusy(); return }
        val msg = if (file.isDirectory) getString(R.string.lops_confirm_delete_folder_fmt, file.name)
        else getString(R.string.lops_confirm_delete_file_fmt, file.name)
        AlertDialog.Builder(this)
            .setTitle(R.string.lops_delete_title)
            .setMessage(msg)
            .setPositiveButton(R.string.lops_delete) { _, _ ->
                runFileOp(DeleteFileTask(file), DeleteFileResultHandler(this, file))
            }
            .setNegativeButton(R.string.common_cancel, null)
            .show()
    }

    /** 查看文件详情（取元数据放后台线程，不阻塞 UI）。 */
    private fun showFileDetails(file: File) {
        // Metadata is read off the main thread. The dialog is only shown if the activity is still
        // alive when the result comes back.
        Thread {
            val items = mutableListOf<Pair<String, String>>()
            items += getString(R.string.details_name) to file.name
            items += getString(R.string.details_path) to file.absolutePath
            items += getString(R.string.details_type) to FileDetailsDialog.typeLabel(file.name, false, null)
            items += getString(R.string.details_size) to FileDetailsDialog.formatSize(file.length())
            items += getString(R.string.details_modified) to FileDetailsDialog.formatTime(file.lastModified())
            if (FileOpHelper.isImageFile(file)) {
                try {
                    // inJustDecodeBounds reads only the image header to get its dimensions,
                    // without allocating pixels. The resolution row is added only when both values
                    // are positive, and decode errors leave it out.
                    val opts = android.graphics.BitmapFactory.Options().apply { inJustDecodeBounds = true }
                    android.graphics.BitmapFactory.decodeFile(file.absolutePath, opts)
                    if (opts.outWidth > 0 && opts.outHeight > 0) {
                        items += getString(R.string.details_resolution) to "${opts.outWidth} × ${opts.outHeight}"
                    }
                } catch (_: Exception) { }
            }
            runOnUiThread {
                if (!isFinishing && !isDestroyed) FileDetailsDialog.show(this, getString(R.string.details_title), items)
            }
        }.start()
    }

    /**
     * Setting one clipboard clears the other. The action bar is refreshed so the paste bar appears
     * unless multi-select is active.
     */
    private fun setClipboard(file: File, isCut: Boolean) {
        multiClipboard = null // 单文件剪贴板与多选剪贴板互斥
        fileClipboard = FileOpHelper.Clipboard(file, isCut)
        val msg = if (isCut) getString(R.string.lops_cut_fmt, file.name)
        else getString(R.string.lops_copied_fmt, file.name)
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
        updateActionBar()
    }

    /** 把剪贴板中的文件粘贴到 targetDir。 */
    fun pasteFromClipboard(source: File, targetDir: File?) {
        // The target is checked first, so a bad target always gets a toast. A missing clipboard
        // then returns silently. The file to paste is passed in separately from the clipboard
        // object.
        if (targetDir == null || !targetDir.isDirectory) {
            toast(getString(R.string.lops_paste_no_target))
            return
        }
        val clip = fileClipboard ?: return
        runFileOp(PasteFileTask(source, targetDir, clip), PasteFileResultHandler(source, this))
    }

    /**
     * 文件操作互斥标志：true 时拒绝再启动新操作。
     */
    private var fileOpRunning = false

    /**
     * 统一的文件操作入口：先做权限判断，再显示不可取消的进度对话框，
     * 在后台线程执行传入的 operation，调用 onResult 时回到主线程并关闭进度对话框。
     * 防重入：当上一个操作未结束时拒绝新操作，提示"操作进行中"。
     */
    fun runFileOp(operation: () -> FileOpResult, onResult: (FileOpResult) -> Unit) {
        // Without storage access, the requested operation is dropped and the settings dialog is
        // shown. When the user comes back with access, onResume starts a rescan, not this
        // operation.
        if (!StorageAccess.hasAccess(this)) {
            awaitingStoragePermission = true
            StorageAccess.showAllFilesDialog(this, {
                StorageAccess.openAllFilesSettings(this)
            }, {
                awaitingStoragePermission = false
                Toast.makeText(this, getString(R.string.lops_storage_denied), Toast.LENGTH_LONG).show()
            }); return
        }
        // The flag is set on the UI thread before the worker starts. It is cleared only in the UI
        // callback, so a second operation is refused until the first one has delivered its result.
        if (fileOpRunning) { toastBusy(); return }
        fileOpRunning = true
        val progress = AlertDialog.Builder(this)
            .setMessage(R.string.lops_processing)
            .setCancelable(false)
            .show()
        Thread {
            // Any exception from the task becomes an IO_ERROR result, so onResult always receives
            // a value.
            val result = try {
                operation()
            } catch (_: Exception) {
                FileOpResult(false, FileOpError.IO_ERROR)
            }
            runOnUiThread {
                // If the activity is finishing or destroyed, the callback neither dismisses the
                // dialog nor calls onResult.
                if (isFinishing || isDestroyed) return@runOnUiThread
                fileOpRunning = false
                // Dismissal is wrapped because the dialog's window may already be gone.
                try { progress.dismiss() } catch (_: Exception) {}
                onResult(result)
            }
        }.start()
    }

    private fun toast(msg: String) =
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()

    private fun toastBusy() =
        Toast.makeText(this, getString(R.string.lops_op_running), Toast.LENGTH_SHORT).show()

    /**
     * Maps each known error code to its message. For CUT_DELETE_FAILED it prefers the result's
     * target name over the source file's name. Every other error falls back to ioErrorMessageRes,
     * which callers can override.
     */
    fun toastFileOpError(
        result: FileOpResult,
        file: File,
        @androidx.annotation.StringRes ioErrorMessageRes: Int = R.string.lops_operation_failed
    ) {
        val msg = when (result.error) {
            FileOpError.TARGET_EXISTS -> getString(R.string.lops_target_exists)
            FileOpError.SOURCE_MISSING -> getString(R.string.lops_source_missing)
            FileOpError.INVALID_TARGET -> getString(R.string.lops_invalid_target)
            FileOpError.INVALID_NAME -> getString(R.string.lops_invalid_name)
            FileOpError.CUT_DELETE_FAILED -> {
                val shownName = result.target?.name ?: file.name
                getString(R.string.lops_paste_partial_cut_fmt, shownName)
            }
            else -> getString(ioErrorMessageRes)
        }
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

    /**
     * Starts with the long-pressed file already selected. The full refresh is needed because every
     * row's marker changes.
     */
    private fun enterSelectionMode(file: File) {
        selectionMode = true
        selectedFiles.clear()
        selectedFiles.add(file)
        adapter!!.notifyDataSetChanged()
        updateActionBar()
    }

    /**
     * Even when there is nothing to exit, the bars are refreshed so their visibility matches the
     * current state.
     */
    fun exitSelectionMode() {
        if (!selectionMode && selectedFiles.isEmpty()) {
            updateActionBar()
            return
        }
        selectionMode = false
        selectedFiles.clear()
        adapter!!.notifyDataSetChanged()
        updateActionBar()
    }

    private fun toggleSelection(file: File) {
        // add returns false when the file is already present, and that case removes it, so one
        // call toggles membership.
        if (!selectedFiles.add(file)) selectedFiles.remove(file)
        adapter!!.notifyDataSetChanged()
        updateActionBar()
    }

    /**
     * Selects only the filtered rows in shownVideos, not the whole videoList.
     */
    private fun selectAllShown() {
        selectedFiles.clear()
        selectedFiles.addAll(shownVideos)
        adapter!!.notifyDataSetChanged()
        updateActionBar()
    }

    /** 多选批量复制（move=false）/剪切（move=true）：记入剪贴板，可在其它目录粘贴。 */
    private fun batchCopySelected(move: Boolean) {
        if (selectedFiles.isEmpty()) {
            toast(getString(R.string.lops_nothing_selected)); return
        }
        // The selection is snapshotted before exitSelectionMode clears selectedFiles, and the
        // toast uses the snapshot's size. Setting the multi clipboard clears the single one.
        val files = selectedFiles.toList()
        fileClipboard = null
        multiClipboard = FileOpHelper.MultiClipboard(files, move)
        exitSelectionMode()
        Toast.makeText(
            this,
            getString(if (move) R.string.lops_batch_cut_fmt else R.string.lops_batch_copied_fmt, files.size),
            Toast.LENGTH_SHORT
        ).show()
    }

    /** 多选批量删除（二次确认）。 */
    private fun batchDeleteSelected() {
        // The file list is fixed when the confirmation dialog opens, and that list is what the
        // delete task receives.
        if (fileOpRunning) { toastBusy(); return }
        if (selectedFiles.isEmpty()) {
            toast(getString(R.string.lops_nothing_selected)); return
        }
        val files = selectedFiles.toList()
        AlertDialog.Builder(this)
            .setTitle(R.string.lops_delete_title)
            .setMessage(getString(R.string.lops_batch_delete_confirm_fmt, files.size))
            .setPositiveButton(R.string.lops_delete) { _, _ ->
                runBatchOp(DeleteFilesTask(files), LocalVideoBatchDeleteResultHandler(this))
            }
            .setNegativeButton(R.string.common_cancel, null)
            .show()
    }

    /** 多选复制/剪切后的粘贴入口。 */
    fun pasteMultiTo(targetDir: File?) {
        // A missing multi clipboard returns silently, before the target is checked.
        val multi = multiClipboard ?: return
        if (targetDir == null || !targetDir.isDirectory) {
            toast(getString(R.string.lops_paste_no_target))
            return
        }
        runBatchOp(PasteMultiTask(multi, targetDir), PasteMultiResultHandler(this))
    }

    /** 批量操作入口：复用 fileOpRunning 互斥 + 权限判定，操作返回 BatchResult。 */
    fun runBatchOp(
        operation: () -> FileOpHelper.BatchResult,
        onResult: (FileOpHelper.BatchResult) -> Unit
    ) {
        // Same access check, flag handling and threading as runFileOp. The only difference is that
        // any exception becomes BatchResult(0, 0).
        if (!StorageAccess.hasAccess(this)) {
            awaitingStoragePermission = true
            StorageAccess.showAllFilesDialog(this, {
                StorageAccess.openAllFilesSettings(this)
            }, {
                awaitingStoragePermission = false
                Toast.makeText(this, getString(R.string.lops_storage_denied), Toast.LENGTH_LONG).show()
            }); return
        }
        if (fileOpRunning) { toastBusy(); return }
        fileOpRunning = true
        val progress = AlertDialog.Builder(this)
            .setMessage(R.string.lops_processing)
            .setCancelable(false)
            .show()
        Thread {
            val result = try {
                operation()
            } catch (_: Exception) {
                FileOpHelper.BatchResult(0, 0)
            }
            runOnUiThread {
                if (isFinishing || isDestroyed) return@runOnUiThread
                fileOpRunning = false
                try { progress.dismiss() } catch (_: Exception) {}
                onResult(result)
            }
        }.start()
    }

    /**
     * Drops the cache and scans right away. Unlike checkPermissionAndScan, it does not check
     * storage access first.
     */
    fun refreshLocalList() {
        cachedVideoList.clear()
        hasScanned = false
        doScan()
    }

    /**
     * Three paths. With access, it scans. On Android 11 and later, it shows the all-files dialog
     * and marks awaitingStoragePermission. On older versions, it asks for runtime permissions,
     * which are answered in onRequestPermissionsResult.
     */
    private fun checkPermissionAndScan() {
        if (StorageAccess.hasAccess(this)) {
            doScan()
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            awaitingStoragePermission = true
            StorageAccess.showAllFilesDialog(this, {
                StorageAccess.openAllFilesSettings(this)
            }, {
                awaitingStoragePermission = false
                Toast.makeText(this, getString(R.string.lops_storage_denied), Toast.LENGTH_LONG).show()
            })
        } else {
            ActivityCompat.requestPermissions(
                this,
                StorageAccess.legacyRuntimePermissions(),
                REQUEST_PERMISSION
            )
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQUEST_PERMISSION) {
            // An empty grantResults array (request interrupted) counts as denied. It scans only if
            // every permission was granted and hasAccess also agrees.
            if (grantResults.isNotEmpty() &&
                grantResults.all { it == PackageManager.PERMISSION_GRANTED } &&
                StorageAccess.hasAccess(this)
            ) {
                doScan()
            } else {
                Toast.makeText(this, getString(R.string.lops_storage_denied), Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Clearing the search text fires the TextWatcher, which filters again. videoList is emptied so
     * the list stays blank while the worker scans.
     */
    private fun doScan() {
        binding.progressBar.visibility = View.VISIBLE
        binding.tvEmpty.visibility = View.GONE
        binding.etSearch.setText("")
        videoList.clear()
        applySearchFilter()

        Thread {
            // Compared against the lowercased extension, so "MP4" and "Mkv" match as well.
            val videoExtensions = listOf("mp4", "mkv", "mov", "avi", "ts", "webm")
            val scanRoots = listOf(
                Environment.getExternalStorageDirectory()
            )

            val foundVideos = mutableListOf<File>()
            // 扫描到的文件总数（不论扩展名）
            val rawCount = intArrayOf(0)

            for (root in scanRoots) {
                // Each root is wrapped separately, so an exception abandons only the rest of that
                // root.
                try {
                    if (root.exists() && root.isDirectory) {
                        scanDirRecursive(root, videoExtensions, foundVideos, rawCount)
                    }
                } catch (_: Exception) {}
            }

            val scannedFileCount = rawCount[0]

            // Back on the UI thread, results are sorted and copied into the companion cache before
            // hasScanned is set.
            runOnUiThread {
                binding.progressBar.visibility = View.GONE

                videoList.clear()
                videoList.addAll(foundVideos)
                sortVideoList()

                cachedVideoList.clear()
                cachedVideoList.addAll(videoList)
                hasScanned = true

                // When files were seen but none qualified, the count is shown. For example, 120
                // small or non-video files give the message with 120. Zero files gives the plain
                // hint.
                if (videoList.isEmpty()) {
                    binding.tvEmpty.visibility = View.VISIBLE
                    binding.tvEmpty.text = if (scannedFileCount > 0) {
                        getString(R.string.lops_empty_other_videos_fmt, scannedFileCount)
                    } else getString(R.string.lops_empty_video_hint)
                } else {
                    // Both counts use VideoSort's name checks. vrCount is the subset of videoTotal
                    // that also passes isVrVideoName.
                    val videoTotal = videoList.count { VideoSort.isVideoFileName(it.name) }
                    val vrCount = videoList.count {
                        VideoSort.isVideoFileName(it.name) && VideoSort.isVrVideoName(it.name)
                    }
                    Toast.makeText(
                        this,
                        getString(R.string.lops_scan_done_video_fmt, videoTotal, vrCount),
                        Toast.LENGTH_SHORT
                    ).show()
                }
                applySearchFilter()
            }
        }.start()
    }

    private fun scanDirRecursive(
        dir: File, extList: List<String>,
        output: MutableList<File>, rawCount: IntArray,
        depth: Int = 0
    ) {
        if (depth > MAX_SCAN_DEPTH) return
        // listFiles returns null for unreadable folders, and such a folder is skipped like one
        // that throws.
        val files = try { dir.listFiles() } catch (_: Exception) { return } ?: return
        for (file in files) {
            try {
                if (file.isDirectory) {
                    val nameLower = file.name.lowercase()
                    if (nameLower !in SKIP_DIRS) {
                        scanDirRecursive(file, extList, output, rawCount, depth + 1)
                    }
                } else {
                    // Counts every non-directory file at any depth, before the extension and size
                    // filter.
                    rawCount[0]++
                    // 只收录指定扩展名且大于 5MB 的视频文件。
                    val ext = file.extension.lowercase()
                    // The threshold is 5 * 1024 * 1024 = 5,242,880 bytes, and the L suffix makes
                    // it a Long. A file of exactly that size is not listed.
                    if (ext in extList && file.length() > 5 * 1024 * 1024L) output.add(file)
                }
            } catch (_: Exception) {}
        }
    }

    /**
     * Mode, order and the vr-first flag come from VrSettings on each call. The accessor objects
     * tell VideoSort how to read name, type, date and size from a File. The result replaces
     * videoList's contents in place.
     */
    private fun sortVideoList() {
        val sortMode = VideoSortMode.fromKey(VrSettings.getSortMode(this))
        val order = com.galrenia.vr.util.SortOrder.fromKey(VrSettings.getSortOrder(this))
        val vrFirst = VrSettings.isVrFirstEnabled(this)

        val sorted = VideoSort.sort(
            items = videoList,
            mode = sortMode,
            vrFirst = vrFirst,
            nameOf = SortByName,
            isDirOf = SortByDirectory,
            isVideoOf = VideoFileFilter,
            modifiedOf = SortByLastModified,
            sizeOf = SortBySize,
            order = order
        )

        videoList.clear()
        videoList.addAll(sorted)
    }

    /**
     * Sorting alone would not reorder the screen, so shownVideos is rebuilt afterwards. The toast
     * then reports the mode and direction that were applied.
     */
    private fun applySortAndRefresh() {
        sortVideoList()
        applySearchFilter()
        val mode = VideoSortMode.fromKey(VrSettings.getSortMode(this))
        val order = com.galrenia.vr.util.SortOrder.fromKey(VrSettings.getSortOrder(this))
        val orderLabel = getString(
            if (order == com.galrenia.vr.util.SortOrder.DESC) R.string.l18n_order_desc else R.string.l18n_order_asc
        )
        Toast.makeText(
            this,
            getString(R.string.l18n_sort_finished_fmt, VideoSortMode.label(this, mode), orderLabel),
            Toast.LENGTH_SHORT
        ).show()
    }

    private fun showSortDialog() {
        com.galrenia.vr.util.SortDialog.show(this) { applySortAndRefresh() }
    }

    /**
     * The query is trimmed, but the clear button follows the raw text. So text made only of spaces
     * shows the button while filtering nothing. The adapter check stops filtering before the list
     * is created.
     */
    private fun initSearch() {
        binding.btnSearchClear.visibility = View.GONE
        binding.etSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                searchQuery = s?.toString()?.trim().orEmpty()
                binding.btnSearchClear.visibility =
                    if (binding.etSearch.text.isNullOrEmpty()) View.GONE else View.VISIBLE
                if (adapter != null) applySearchFilter()
            }
        })
        binding.btnSearchClear.setOnClickListener { clearSearch(); hideKeyboard() }
        binding.etSearch.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE) {
                hideKeyboard(); true
            } else false
        }
    }

    /**
     * The isInitialized check keeps this from touching binding before onCreate has assigned it.
     */
    private fun hasSearchText() = ::binding.isInitialized && !binding.etSearch.text.isNullOrEmpty()

    private fun clearSearch() {
        if (!::binding.isInitialized) return
        // setText is skipped when the field is already empty, so no redundant refilter runs.
        if (!binding.etSearch.text.isNullOrEmpty()) binding.etSearch.setText("")
        binding.btnSearchClear.visibility = View.GONE
        hideKeyboard()
    }

    private fun hideKeyboard() {
        try {
            val view = currentFocus ?: return
            val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(view.windowToken, 0)
        } catch (_: Exception) {}
    }

    /**
     * Any search-miss message is restored first, then shownVideos is rebuilt with a
     * case-insensitive substring match on the file name.
     */
    private fun applySearchFilter() {
        if (searchNoResultShown) {
            binding.tvEmpty.text = baseEmptyText
            binding.tvEmpty.visibility = if (baseEmptyVisible) View.VISIBLE else View.GONE
            searchNoResultShown = false
        }
        shownVideos.clear()
        if (searchQuery.isEmpty()) shownVideos.addAll(videoList)
        else shownVideos.addAll(videoList.filter { it.name.contains(searchQuery, ignoreCase = true) })
        adapter!!.notifyDataSetChanged()
        // Shows the miss message only when a query is set, the full list has items, and nothing
        // matched. For example, query "xyz" over 10 videos with no match saves tvEmpty's state and
        // shows search_no_result. Clearing the query then restores it.
        if (searchQuery.isNotEmpty() && videoList.isNotEmpty() && shownVideos.isEmpty()) {
            baseEmptyVisible = binding.tvEmpty.visibility == View.VISIBLE
            baseEmptyText = binding.tvEmpty.text
            binding.tvEmpty.text = getString(R.string.search_no_result)
            binding.tvEmpty.visibility = View.VISIBLE
            searchNoResultShown = true
        }
    }

    /**
     * Back first leaves multi-select, then clears a non-empty search, and only then closes the
     * activity.
     */
    override fun onBackPressed() {
        when {
            selectionMode -> exitSelectionMode()
            hasSearchText() -> clearSearch()
            else -> super.onBackPressed()
        }
    }

    /**
     * Adding 0.5 before truncating rounds to the nearest pixel. For example, 9dp at density 2.75
     * gives 24.75 + 0.5 = 25.25, so 25px.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density + 0.5f).toInt()

    /**
     * Reads the list it was given on every bind and click. Selection state comes through lambdas,
     * so the activity's current mode is always reflected after a refresh.
     */
    inner class VideoAdapter(
        private val list: List<File>,
        private val onClick: (File) -> Unit,
        private val onLongClick: (File) -> Unit,
        private val isMultiSelect: () -> Boolean,
        private val isSelected: (File) -> Boolean
    ) : RecyclerView.Adapter<VideoAdapter.VideoViewHolder>() {

        // Rows are built in code with framework ids such as android.R.id.icon, and VideoViewHolder
        // looks them up by those ids. Click handlers read the row's position from the tag set in
        // onBindViewHolder.
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VideoViewHolder {
            val ctx = parent.context
            val row = LinearLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = android.view.Gravity.CENTER_VERTICAL
                setBackgroundResource(R.drawable.bg_card)
                setPadding(dp(16), dp(14), dp(16), dp(14))
                layoutParams = RecyclerView.LayoutParams(
                    RecyclerView.LayoutParams.MATCH_PARENT,
                    RecyclerView.LayoutParams.WRAP_CONTENT
                ).apply { setMargins(0, dp(5), 0, dp(5)) }
            }
            val iconView = ImageView(ctx).apply {
                id = android.R.id.icon
                setBackgroundResource(R.drawable.bg_icon_circle)
                setImageResource(R.drawable.ic_play)
                setPadding(dp(9), dp(9), dp(9), dp(9))
                imageTintList = android.content.res.ColorStateList.valueOf(ctx.getColor(R.color.accent_teal))
                layoutParams = LinearLayout.LayoutParams(dp(40), dp(40))
            }
            val textContainer = LinearLayout(ctx).apply {
                orientation = LinearLayout.VERTICAL
                layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply {
                    marginStart = dp(14)
                }
            }
            val nameView = TextView(ctx).apply {
                id = android.R.id.text1
                textSize = 16f
                setTextColor(ctx.getColor(R.color.text_primary))
                setTypeface(typeface, android.graphics.Typeface.BOLD)
                maxLines = 1
                ellipsize = android.text.TextUtils.TruncateAt.END
            }
            val sizeView = TextView(ctx).apply {
                id = android.R.id.text2
                textSize = 12f
                setTextColor(ctx.getColor(R.color.text_muted))
                maxLines = 1
                ellipsize = android.text.TextUtils.TruncateAt.END
                setPadding(0, dp(3), 0, 0)
            }
            textContainer.addView(nameView)
            textContainer.addView(sizeView)
            val arrow = TextView(ctx).apply {
                id = android.R.id.button1
                text = "›"
                textSize = 22f
                setTextColor(ctx.getColor(R.color.accent_teal))
                setPadding(dp(8), 0, 0, 0)
            }
            row.addView(iconView)
            row.addView(textContainer)
            row.addView(arrow)
            // The tag holds the position of the last bind, and the list is indexed at click time.
            row.setOnClickListener { v ->
                val idx = v.tag as Int
                onClick(list[idx])
            }
            row.setOnLongClickListener { v ->
                val idx = v.tag as Int
                onLongClick(list[idx])
                true
            }
            return VideoViewHolder(row)
        }

        // The tag is refreshed on every bind because recycled rows move to new positions.
        override fun onBindViewHolder(holder: VideoViewHolder, position: Int) {
            val file = list[position]
            holder.itemView.tag = position
            val ctx = holder.itemView.context
            holder.tvName.text = file.name
            // Bytes become megabytes with one decimal place. For example, 7,340,032 bytes shows as
            // "7.0 MB".
            val sizeMb = file.length() / 1024.0 / 1024.0
            holder.tvSize.text = DecimalFormat("0.0").format(sizeMb) + " MB"
            val selectionMode = isMultiSelect()
            val selected = selectionMode && isSelected(file)
            // Only selected rows get the dark tint. A null tint resets recycled rows to the plain
            // card background.
            holder.itemView.backgroundTintList = if (selected) {
                android.content.res.ColorStateList.valueOf(ctx.getColor(R.color.accent_blue_dark))
            } else null
            // The trailing glyph doubles as the selection marker in multi-select mode.
            holder.arrow.text = if (selectionMode) {
                if (selected) "✓" else "○"
            } else {
                "›"
            }
            bindThumbnail(holder, file)
        }

        // Every visual property is reset because a recycled view may still carry a thumbnail from
        // another file.
        private fun bindThumbnail(holder: VideoViewHolder, file: File) {
            val ctx = holder.itemView.context
            val iconView = holder.icon
            if (!MediaThumbCache.isThumbnailable(file)) {
                // A null tag means no path is recorded for this view, which by the reuse rule at
                // the path tag below no longer matches any pending load.
                iconView.tag = null
                iconView.background = ctx.getDrawable(R.drawable.bg_icon_circle)
                iconView.setPadding(dp(9), dp(9), dp(9), dp(9))
                iconView.layoutParams = LinearLayout.LayoutParams(dp(40), dp(40))
                iconView.imageTintList = android.content.res.ColorStateList.valueOf(ctx.getColor(R.color.accent_teal))
                if (com.galrenia.vr.util.FileOpHelper.isImageFile(file)) {
                    // 图片：显示图片图标。
                    iconView.imageTintList = null
                    iconView.setImageDrawable(imageIcon)
                } else {
                    iconView.setImageResource(R.drawable.ic_play)
                }
            } else {
                // Thumbnail-capable rows use a 56dp view with a placeholder icon until a bitmap is
                // available.
                iconView.layoutParams = LinearLayout.LayoutParams(dp(56), dp(56))
                iconView.background = ctx.getDrawable(R.drawable.bg_icon_circle)
                iconView.setPadding(dp(16), dp(16), dp(16), dp(16))
                if (com.galrenia.vr.util.FileOpHelper.isImageFile(file)) {
                    // 图片：先显示图片图标占位，缩略图加载完成后替换。
                    iconView.imageTintList = null
                    iconView.setImageDrawable(imageIcon)
                } else {
                    iconView.imageTintList = android.content.res.ColorStateList.valueOf(ctx.getColor(R.color.accent_teal))
                    iconView.setImageResource(R.drawable.ic_play)
                }
                val path = file.absolutePath
                // tag 记录当前绑定的路径，异步加载完成时用于判断视图是否已被复用
                iconView.tag = path
                // A cache hit is shown at once. Otherwise an asynchronous load is started with a
                // callback that holds this view, its path and the adapter.
                val cached = MediaThumbCache.cached(file, dp(56))
                if (cached != null) {
                    showThumbnail(iconView, cached)
                } else {
                    MediaThumbCache.load(file, dp(56), ThumbnailBindCallback(iconView, path, this))
                }
            }
        }

        // Removes the circle background, padding and tint so the bitmap fills the whole view.
        fun showThumbnail(iconView: ImageView, bitmap: Bitmap) {
            iconView.background = null
            iconView.setPadding(0, 0, 0, 0)
            iconView.imageTintList = null
            iconView.setImageBitmap(bitmap)
        }

        override fun getItemCount() = list.size
        inner class VideoViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            /**
             * The !! relies on onCreateViewHolder having assigned all four ids to the row.
             */
            val icon: ImageView  = view.findViewById(android.R.id.icon)!!
            val tvName: TextView = view.findViewById(android.R.id.text1)!!
            val tvSize: TextView = view.findViewById(android.R.id.text2)!!
            val arrow: TextView  = view.findViewById(android.R.id.button1)!!
        }
    }

}
