/*
 * Browses removable USB storage through the Storage Access Framework and runs file operations on
 * it. The activity opens on a selection page listing mounted removable volumes, plus a row for the
 * last granted folder. Picking one gets a document-tree grant, which is persisted and saved in
 * SharedPreferences. Folder listings run on one worker thread and post back to the main thread,
 * where a load token drops results that a newer load or a page switch has replaced. Rename,
 * delete, copy/cut/paste and new-folder run on the same worker between beginFileOp and endFileOp,
 * then report by toast and reload the folder. A search box filters rows into shownRows, which the
 * adapter displays, and multi-select tracks the chosen rows by document URI.
 */
package com.galrenia.vr.ui

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.hardware.usb.UsbManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.storage.StorageManager
import android.os.storage.StorageVolume
import android.provider.DocumentsContract
import android.provider.Settings
import android.text.Editable
import android.text.InputType
import android.text.TextUtils
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.documentfile.provider.DocumentFile
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galrenia.vr.R
import com.galrenia.vr.databinding.ActivityOtgBinding
import com.galrenia.vr.playback.PlayItem
import com.galrenia.vr.playback.PlaybackQueue
import com.galrenia.vr.settings.VrSettings
import com.galrenia.vr.util.DocumentFileOpHelper
import com.galrenia.vr.util.FileDetailsDialog
import com.galrenia.vr.util.OtgMediaThumbCache
import com.galrenia.vr.util.QuotaGate
import com.galrenia.vr.util.SortDialog
import com.galrenia.vr.util.SortOrder
import com.galrenia.vr.util.TifVipGate
import com.galrenia.vr.util.VideoSort
import com.galrenia.vr.util.VideoSortMode
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Request code for the ACTION_OPEN_DOCUMENT_TREE picker; onActivityResult treats a result with
 * this code as the user's chosen tree.
 */
private const val REQ_PICK_TREE = 1001
/**
 * Request code for the per-volume access intent used below Android Q; a canceled or empty result
 * with this code falls back to the tree picker.
 */
private const val REQ_DIRECT_VOLUME = 1002

/**
 * OTG storage browser with file operations (details, rename, copy, cut, paste).
 * File operations run on the single-thread executor, one at a time, and report back to the UI
 * through runOnUiThread.
 */
class OtgActivity : BaseActivity() {

    /**
     * Adapter over shownRows, created in onCreate; helpers that may run before that check
     * ::adapter.isInitialized.
     */
    private lateinit var adapter: OtgAdapter
    /**
     * Visibility that tvEmpty had when the search "no result" message replaced it;
     * applySearchFilter puts it back on its next call.
     */
    private var baseEmptyVisible = false
    private lateinit var binding: ActivityOtgBinding
    /**
     * True while a document tree is browsed, false on the storage selection page. Long press, file
     * operations, the paste bar and background load results all require it to be true.
     */
    private var browserMode = false
    /**
     * Folder whose contents are shown or loading. loadDirectory sets it before the listing
     * finishes, so it already points at the new folder while the worker runs, and it is the target
     * of paste, new folder and reload.
     */
    private var currentDir: DocumentFile? = null
    /**
     * Set by beginFileOp and cleared by endFileOp, both on the main thread. While it is true, most
     * taps only show a busy toast, so at most one operation started through beginFileOp runs at a
     * time.
     */
    private var fileOpRunning = false
    /**
     * While true, row taps and long presses toggle selection instead of opening rows, and the
     * clipboard bar stays hidden.
     */
    private var multiSelectMode = false
    /**
     * Makes checkOtgAvailability show its guide dialog at most once per activity instance.
     */
    private var otgPromptShown = false
    /**
     * Root of the tree being browsed; cleared together with treeUri when the selection page is
     * shown again.
     */
    private var rootDir: DocumentFile? = null
    /**
     * Last granted tree URI, loaded from prefs at start and updated by saveAuthorization. Unlike
     * treeUri it survives a return to the selection page, so the "continue" row can use it.
     */
    private var savedTreeUri: Uri? = null
    /**
     * True while tvEmpty shows the search "no result" text instead of its own content.
     */
    private var searchNoResultShown = false
    /**
     * Makes the next successful load wrap the path in the restored hint. Only restoreLastTree sets
     * it, and the first successful load result clears it.
     */
    private var showRestoredHintOnNextLoad = false
    private lateinit var storageManager: StorageManager
    /**
     * Tree URI currently browsed; null on the selection page.
     */
    private var treeUri: Uri? = null
    /**
     * Set when a saved grant exists but its volume still has to come back. onResume then calls
     * restoreLastTree once canRestoreSavedTree holds, instead of only rebuilding the selection
     * page.
     */
    private var waitingSavedVolumeReturn = false
    // 后台加载结果只在令牌仍一致时才应用到界面。
    @Volatile private var loadToken = 0

    /**
     * Full row list of the current page: either the selection rows or the sorted folder listing.
     * Search filtering, selection pruning, batch targets and the image preview read this list,
     * while the adapter shows shownRows.
     */
    private val rows = mutableListOf<OtgRow>()
    // 当前显示中的行；视频播放列表取自这里。
    private val shownRows = mutableListOf<OtgRow>()
    // Keep one real DocumentFile stack from the selected root to the current folder.
    private val dirStack = ArrayDeque<DocumentFile>()
    /**
     * Clipboard state for copy/cut/paste. Holds one or more entries; each entry carries its own
     * [DocumentFileOpHelper.ClipboardEntry.isCut] flag.
     */
    private val clipboardEntries = ArrayList<DocumentFileOpHelper.ClipboardEntry>()
    /**
     * Selected rows keyed by document URI string, in insertion order. A key survives reloads while
     * a row with the same URI is still listed, see pruneSelection.
     */
    private val selectedUris = LinkedHashSet<String>()
    /**
     * Path text without the multi-select count, so updateMultiSelectUi can put tvPath back when
     * multi-select ends.
     */
    private var currentPathText = ""
    // Per-directory scroll position stack, parallel to dirStack.
    // 进入子文件夹前的滚动位置栈（按目录深度存一个）。
    private val dirScrollStack = ArrayDeque<ScrollPosition>()

    /**
     * One worker thread, so directory loads run one at a time, in the order they were submitted.
     * A single thread runs paste, rename and detail reads one at a time, in the order they were
     * submitted.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()

    /**
     * Opened on first use; loadSavedAuthorization in onCreate is the first read.
     */
    private val prefs by lazy { getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE) }

    private var savedDisplayName = ""
    private var searchQuery = ""
    /**
     * tvEmpty text saved when the search "no result" message replaced it; restored together with
     * baseEmptyVisible.
     */
    private var baseEmptyText: CharSequence = ""

    /**
     * The companion holds no instance state. The worker gets the activity and every load parameter
     * as arguments: sort settings, ancestor chain, token and scroll target are captured on the
     * main thread in loadDirectory before the task is queued.
     */
    companion object {
        private const val REQUEST_OPEN_DOCUMENT_TREE = 1001
        private const val REQUEST_VOLUME_ACCESS = 1002
        private const val PREFS_NAME = "otg_prefs"
        private const val KEY_LAST_TREE_URI = "last_tree_uri"
        private const val KEY_LAST_DISPLAY_NAME = "last_display_name"
        private val VIDEO_EXTENSIONS = setOf("mp4", "mkv", "avi", "mov", "ts", "3gp", "webm", "flv", "m4v")
        private val IMAGE_EXTENSIONS = setOf("jpg", "jpeg", "jpe", "jfif", "png", "webp", "gif", "bmp", "heic", "heif", "avif", "tif", "tiff")

        /**
         * Runs on the executor. Lists dir, classifies and describes each child, sorts the rows,
         * then posts one result to the main thread. Any exception while listing, probing or
         * sorting becomes a Failure that still carries the path text, so the header still names
         * the folder that could not be read.
         */
        private fun loadDirectoryInBackground(
            dir: DocumentFile,
            activity: OtgActivity,
            sortMode: VideoSortMode,
            vrFirst: Boolean,
            sortOrder: SortOrder,
            chain: List<DocumentFile>,
            token: Int,
            position: ScrollPosition?
        ) {
            val result: LoadResult = try {
                    // Each child's name goes through nameSafe once and is kept here, keyed by its
                    // DocumentFile, so a later lookup for the same file reuses it.
                    val nameCache = HashMap<DocumentFile, String>()
                    fun cachedNameOf(file: DocumentFile): String =
                        nameCache.getOrPut(file) { activity.nameSafe(file) }

                    // listFiles runs the provider query; each child is then probed for type, size
                    // and time, and every probe falls back to a default on error instead of
                    // failing the whole listing.
                    val children = dir.listFiles().toList()
                        .map { file ->
                            val name = cachedNameOf(file)
                            val isDir = activity.isDirectorySafe(file)
                            // Checks run in order: folder, then video, then image, otherwise plain
                            // file. A file whose MIME type or extension matches both media lists
                            // counts as a video, because that check comes first.
                            val kind = when {
                                isDir -> RowKind.FOLDER
                                activity.isVideoFile(file, name) -> RowKind.VIDEO
                                activity.isImageFile(file, name) -> RowKind.IMAGE
                                else -> RowKind.FILE
                            }
                            // Folders skip the length query and get 0; their subtitle shows the
                            // folder label instead of a size.
                            val sizeBytes = if (isDir) 0L else activity.lengthSafe(file)
                            val lastModifiedMs = activity.lastModifiedSafe(file)
                            OtgRow(
                                title = name,
                                subtitle = when (kind) {
                                    RowKind.FOLDER -> activity.getString(R.string.l18n_folder)
                                    RowKind.IMAGE -> activity.getString(
                                        R.string.l18n_otg_ops_image_size_fmt,
                                        activity.formatSize(sizeBytes)
                                    )
                                    else -> activity.formatSize(sizeBytes)
                                },
                                kind = kind,
                                displayName = name,
                                lastModifiedMs = lastModifiedMs,
                                sizeBytes = sizeBytes,
                                document = file
                            )
                        }
                    // The lambdas hand VideoSort each row's display name, folder flag, video flag,
                    // modification time and size, together with the mode, VR-first flag and order
                    // read on the main thread.
                    val sorted = VideoSort.sort(
                        children, sortMode, vrFirst,
                        { it.displayName }, { it.kind == RowKind.FOLDER }, { it.kind == RowKind.VIDEO },
                        { it.lastModifiedMs }, { it.sizeBytes },
                        order = sortOrder
                    )
                    // The path comes from the chain snapshot, not from dirStack, so navigation on
                    // the main thread during the listing cannot change it.
                    LoadResult.Success(sorted, activity.buildPathText(chain))
                } catch (e: Exception) {
                    LoadResult.Failure(
                        e.message ?: activity.getString(R.string.l18n_unknown_error),
                        activity.buildPathText(chain)
                    )
                }

            activity.runOnUiThread {
                // Drops the result if the activity is finishing or destroyed, if loadDirectory or
                // showStorageSelectState advanced loadToken after this load began, or if browse
                // mode was left. Example: tapping folder A, then folder B, gives tokens 5 and 6;
                // A's result arriving later carries 5 and is ignored.
                if (!activity.isUiAlive() || token != activity.loadToken || !activity.browserMode) {
                    return@runOnUiThread
                }
                // The plain chain text is written first for both branches; the success branch may
                // replace it with the restored hint.
                activity.binding.progressBar.visibility = View.GONE
                activity.binding.tvPath.text = result.pathText
                activity.currentPathText = result.pathText
                when (result) {
                    is LoadResult.Success -> {
                        // 恢复后的首次加载给一句提示
                        val pathText = if (activity.showRestoredHintOnNextLoad) {
                            activity.getString(
                                R.string.l18n_otg_restored_hint_fmt,
                                result.pathText
                            )
                        } else result.pathText
                        // Cleared after one use, so later reloads show the plain path.
                        activity.showRestoredHintOnNextLoad = false

                        activity.binding.tvPath.text = pathText
                        activity.currentPathText = pathText

                        // 更新行数据
                        activity.rows.clear()
                        activity.rows.addAll(result.rows)

                        // Drops selected URIs whose rows are gone before the multi-select bar
                        // counts them.
                        activity.pruneSelection()

                        // 空状态
                        if (activity.rows.isEmpty()) {
                            // tvEmpty is set before applySearchFilter, so if an active search
                            // hides every row, the no-result message saves this state and restores
                            // it later.
                            activity.binding.tvEmpty.visibility = View.VISIBLE
                            activity.binding.tvEmpty.text =
                                activity.getString(R.string.l18n_folder_empty)
                        } else {
                            activity.binding.tvEmpty.visibility = View.GONE
                        }

                        // 重新应用搜索筛选
                        activity.applySearchFilter()

                        // 恢复滚动位置
                        if (position != null) {
                            // Posted so the scroll runs after the list refreshed by
                            // applySearchFilter has been laid out with the new rows.
                            activity.binding.recyclerViewFiles.post {
                                activity.restoreScrollPosition(position)
                            }
                        } else {
                            // Without a saved position the folder opens at the top.
                            activity.binding.recyclerViewFiles.scrollToPosition(0)
                        }

                        // 更新多选UI
                        if (activity.multiSelectMode) {
                            activity.updateMultiSelectUi()
                        }
                    }
                    is LoadResult.Failure -> {
                        // 错误处理
                        activity.rows.clear()
                        // On failure the list is emptied and the error is shown both in tvEmpty
                        // and as a toast.
                        activity.binding.tvEmpty.visibility = View.VISIBLE
                        activity.binding.tvEmpty.text = activity.getString(
                            R.string.l18n_read_folder_failed_fmt,
                            result.message
                        )
                        activity.applySearchFilter()

                        if (activity.multiSelectMode) {
                            // With rows empty, pruneSelection removes every key, so the bar then
                            // shows a count of 0.
                            activity.pruneSelection()
                            activity.updateMultiSelectUi()
                        }

                        Toast.makeText(
                            activity,
                            activity.getString(
                                R.string.l18n_read_folder_failed_fmt,
                                result.message
                            ),
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            }
        }
    }

    /**
     * Wires views and buttons, then reopens the last tree or shows the selection page.
     * waitingSavedVolumeReturn is computed before restoreLastTree: if the grant exists but its
     * volume is absent, the restore fails, the flag stays true, and a later onResume reopens the
     * tree once the drive is mounted again.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityOtgBinding.inflate(layoutInflater)
        setContentView(binding.root)

        storageManager = getSystemService(StorageManager::class.java)!!

        // 等 View 附着后再做 OTG 检测
        binding.root.post { checkOtgAvailability() }

        // The adapter holds the shownRows list itself, so applySearchFilter only refills that list
        // and notifies.
        adapter = OtgAdapter(shownRows, ::onRowClick, ::onRowLongClick)
        binding.recyclerViewFiles.layoutManager = LinearLayoutManager(this)
        binding.recyclerViewFiles.adapter = adapter
        initSearch()

        binding.btnBack.setOnClickListener { goBack() }
        binding.tvReselect.setOnClickListener {
            // Each file-operation button repeats the busy check, so no second operation and no
            // page switch starts while one runs on the worker.
            if (fileOpRunning) {
                Toast.makeText(this, getString(R.string.l18n_otg_ops_busy), Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // Reselecting clears the wait flag, so a later onResume does not jump back into the
            // saved tree.
            waitingSavedVolumeReturn = false
            showStorageSelectState()
        }

        binding.tvPaste.setOnClickListener {
            if (fileOpRunning) {
                Toast.makeText(this, getString(R.string.l18n_otg_ops_busy), Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            pasteFromClipboard()
        }
        binding.btnBarPaste.setOnClickListener {
            if (fileOpRunning) {
                Toast.makeText(this, getString(R.string.l18n_otg_ops_busy), Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            pasteFromClipboard()
        }
        binding.btnBarNewFolder.setOnClickListener {
            if (fileOpRunning) {
                Toast.makeText(this, getString(R.string.l18n_otg_ops_busy), Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            showNewFolderDialog()
        }
        binding.btnBarCancel.setOnClickListener {
            if (fileOpRunning) {
                Toast.makeText(this, getString(R.string.l18n_otg_ops_busy), Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            cancelClipboard()
        }
        binding.btnMsSelectAll.setOnClickListener {
            // Multi-select buttons ignore taps silently while an operation runs;
            // updateMultiSelectUi also disables most of them then.
            if (fileOpRunning) return@setOnClickListener
            selectAllRows()
        }
        binding.btnMsCopy.setOnClickListener {
            if (fileOpRunning) return@setOnClickListener
            copySelectedToClipboard(isCut = false)
        }
        binding.btnMsCut.setOnClickListener {
            if (fileOpRunning) return@setOnClickListener
            copySelectedToClipboard(isCut = true)
        }
        binding.btnMsDelete.setOnClickListener {
            if (fileOpRunning) return@setOnClickListener
            confirmBatchDelete()
        }
        binding.btnMsCancel.setOnClickListener { exitMultiSelectMode() }
        binding.btnChooseFolder.setOnClickListener { launchOpenDocumentTree() }
        // Refresh rebuilds the selection page from the volumes mounted right now, leaving any open
        // tree.
        binding.btnRefresh.setOnClickListener {
            showStorageSelectState()
        }
        binding.tvSort.setOnClickListener { showSortDialog() }

        loadSavedAuthorization()
        waitingSavedVolumeReturn = savedTreeUri != null && hasPersistedReadPermission(savedTreeUri!!)
        if (!restoreLastTree()) {
            showStorageSelectState()
        }
    }

    /**
     * 检测 OTG 可用性并在条件不足时弹对话框，引导用户去系统设置开启总开关。
     * 每个页面实例最多提示一次。
     */
    private fun checkOtgAvailability() {
        if (otgPromptShown) return
        if (!::binding.isInitialized) return
        // Without USB host support an information dialog with no settings button is shown, and no
        // further checks run.
        val hasHostFeature = packageManager.hasSystemFeature(PackageManager.FEATURE_USB_HOST)
        if (!hasHostFeature) {
            otgPromptShown = true
            showOtgGuideDialog(
                title = getString(R.string.otg_check_unsupported_title),
                message = getString(R.string.otg_check_unsupported_message),
                showSettings = false
            )
            return
        }
        // 读不到设置时视为已开启；Secure 表中的值优先于 Global 表
        val massStorageOn = runCatching {
            // Example: Global 0 with no readable Secure value gives 0, so massStorageOn is false;
            // if the Global read itself throws, the outer default of 1 applies and the switch
            // counts as on.
            val global = Settings.Global.getInt(contentResolver, "usb_mass_storage_enabled", 1)
            runCatching {
                Settings.Secure.getInt(contentResolver, "usb_mass_storage_enabled", global)
            }.getOrDefault(global)
        }.getOrDefault(1) != 0
        // True only when UsbManager reports at least one attached device; a missing service or an
        // error counts as false.
        val usbDevices = runCatching {
            getSystemService(UsbManager::class.java)?.deviceList?.isNotEmpty()
        }.getOrNull() == true
        val mountedVolumes = detectRemovableVolumes().isNotEmpty()
        // The guide opens when the switch is off, or when a USB device is attached but no
        // removable volume is mounted. Example: a plugged-in drive that is not mounted gives
        // usbDevices true and mountedVolumes false, so the dialog shows; no device with the switch
        // on shows nothing.
        if (!massStorageOn || (usbDevices && !mountedVolumes)) {
            otgPromptShown = true
            showOtgGuideDialog(
                title = getString(R.string.otg_check_disabled_title),
                message = getString(R.string.otg_check_disabled_message),
                showSettings = true
            )
        }
    }

    /**
     * Builds a cancelable dialog; with showSettings it offers a button that leads to
     * openOtgSettings, otherwise only an acknowledge button.
     */
    private fun showOtgGuideDialog(title: String, message: String, showSettings: Boolean) {
        val builder = AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(message)
            .setCancelable(true)
        if (showSettings) {
            builder.setPositiveButton(R.string.otg_check_open_settings) { dialog, _ ->
                dialog.dismiss()
                openOtgSettings()
            }
            builder.setNegativeButton(R.string.common_cancel) { dialog, _ -> dialog.dismiss() }
        } else {
            builder.setPositiveButton(R.string.common_got_it) { dialog, _ -> dialog.dismiss() }
        }
        builder.show()
    }

    /**
     * 跳转到系统 USB 设置。按顺序逐个尝试候选 Action，
     * 直到有一个可用为止；全部失败时提示用户。
     */
    private fun openOtgSettings() {
        val candidates = listOf(
            Intent("android.settings.USB_SETTINGS"),
            Intent("android.settings.OTG_SETTINGS"),
            Intent("com.android.settings.USBFUNCTION_SETTINGS"),
            Intent("android.settings.SETTINGS")
        )
        // startActivity throws ActivityNotFoundException when nothing handles an action, which
        // moves on to the next candidate; the last candidate is the general settings screen.
        for (intent in candidates) {
            try {
                startActivity(intent)
                return
            } catch (_: Exception) {
                // 尝试下一个候选
            }
        }
        Toast.makeText(this, R.string.otg_check_open_failed, Toast.LENGTH_LONG).show()
    }

    /**
     * While browsing, the tree is left only if the saved volume vanished, and the wait flag
     * records whether to come back. On the selection page it reopens the saved tree when waiting
     * and restorable, otherwise it rebuilds the list so volumes mounted or removed meanwhile show
     * up.
     */
    override fun onResume() {
        super.onResume()
        if (!::binding.isInitialized) return
        if (browserMode) {
            if (!isSavedVolumeAvailable()) {
                waitingSavedVolumeReturn = savedTreeUri != null && hasPersistedReadPermission(savedTreeUri!!)
                showStorageSelectState()
            }
            return
        }
        if (waitingSavedVolumeReturn && canRestoreSavedTree()) {
            waitingSavedVolumeReturn = false
            restoreLastTree()
        } else {
            showStorageSelectState()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // shutdownNow stops the queue and interrupts the running task; anything that task still
        // posts is dropped by its isUiAlive check.
        executor.shutdownNow()
    }

    // ==================== 授权持久化 ====================

    private fun loadSavedAuthorization() {
        // A missing or blank stored value leaves savedTreeUri null; a read error is swallowed the
        // same way.
        savedTreeUri = runCatching {
            prefs.getString(KEY_LAST_TREE_URI, null)?.takeIf { it.isNotBlank() }?.let { Uri.parse(it) }
        }.getOrNull()
        savedDisplayName = runCatching {
            prefs.getString(KEY_LAST_DISPLAY_NAME, "").orEmpty()
        }.getOrDefault("")
    }

    /**
     * Memory is updated first, then both keys are written asynchronously with apply; a failing
     * write leaves only the in-memory values.
     */
    private fun saveAuthorization(uri: Uri, displayName: String) {
        savedTreeUri = uri
        savedDisplayName = displayName
        runCatching {
            prefs.edit()
                .putString(KEY_LAST_TREE_URI, uri.toString())
                .putString(KEY_LAST_DISPLAY_NAME, displayName)
                .apply()
        }
    }

    /**
     * Looks for an exact URI match with read access among the app's persisted grants; a grant for
     * a different tree URI does not count.
     */
    private fun hasPersistedReadPermission(uri: Uri): Boolean {
        return runCatching {
            contentResolver.persistedUriPermissions.any {
                it.uri == uri && it.isReadPermission
            }
        }.getOrDefault(false)
    }

    /**
     * 只有授权仍然存在且对应卷当前已挂载才会恢复，失败时返回 false。
     */
    private fun restoreLastTree(): Boolean {
        val uri = savedTreeUri ?: return false
        if (!canRestoreSavedTree()) {
            return false
        }
        // An error from fromTreeUri counts as a failed restore, as does a root that no longer
        // reports itself as a directory.
        val restoredRoot = runCatching { DocumentFile.fromTreeUri(this, uri) }.getOrNull()
        if (restoredRoot == null || !isDirectorySafe(restoredRoot)) {
            return false
        }

        // Same reset as enterTree, but no permission is taken and the grant is not saved again; it
        // also arms the restored hint for the first load.
        treeUri = uri
        rootDir = restoredRoot
        currentDir = restoredRoot
        dirStack.clear()
        dirScrollStack.clear()
        browserMode = true
        waitingSavedVolumeReturn = false
        binding.tvReselect.visibility = View.VISIBLE
        if (savedDisplayName.isBlank()) {
            // Fills in a name when none was saved, so the selection page can show it later.
            savedDisplayName = nameSafe(restoredRoot)
        }
        showRestoredHintOnNextLoad = true
        updateClipboardUi()
        loadDirectory(restoredRoot)
        return true
    }

    /**
     * Restoring needs both a persisted read grant and the saved volume looking present.
     */
    private fun canRestoreSavedTree(): Boolean {
        val uri = savedTreeUri ?: return false
        return hasPersistedReadPermission(uri) && isSavedVolumeAvailable()
    }

    /** 已保存目录树所在卷的 ID（文档 ID 中冒号前的部分），取不到时为 null。 */
    private fun savedVolumeId(): String? {
        val uri = savedTreeUri ?: return null
        return runCatching {
            // Example: tree document id "ABCD-1234:Movies" gives "ABCD-1234"; an id without a
            // colon, or with nothing before it, gives null.
            DocumentsContract.getTreeDocumentId(uri).substringBefore(':', "").takeIf { it.isNotBlank() }
        }.getOrNull()
    }


    /** Whether the volume of the saved tree appears to be currently available. */
    private fun isSavedVolumeAvailable(): Boolean {
        if (savedTreeUri == null) return false
        val saved = savedVolumeId() ?: return true  // no saved UUID — assume still works
        // The id "primary" names shared storage, which never appears in the removable list built
        // below, so it is accepted directly.
        if (saved.equals("primary", ignoreCase = true)) return true
        // Compare full UUID strings, ignoring case.
        val currentUuids = detectRemovableVolumes()
            .mapNotNull { volumeUuid(it) }
        // Example: saved "ABCD-1234" matches a mounted volume reporting "abcd-1234"; with no such
        // volume it returns false. A short id such as "sd1", with no dash, is accepted even
        // without any match.
        return currentUuids.any { it.equals(saved, ignoreCase = true) }
            || (!saved.contains('-') && saved.length < 8)  // short id without a dash — assume still works
    }

    /**
     * uuid can be null for a volume; mapNotNull drops those, so they never match a saved id.
     */
    private fun volumeUuid(v: StorageVolume): String? =
        try { v.uuid } catch (_: Exception) { null }

    /**
     * Leaves browse mode and rebuilds rows as the selection page. Clearing the search text fires
     * the text watcher, and advancing loadToken makes any listing still running on the executor
     * discard its result.
     */
    private fun showStorageSelectState() {
        binding.etSearch.setText("")
        loadToken++  // invalidate any in-flight directory load
        browserMode = false
        treeUri = null
        rootDir = null
        currentDir = null
        dirStack.clear()
        dirScrollStack.clear()
        currentPathText = ""
        multiSelectMode = false
        selectedUris.clear()
        if (::binding.isInitialized) {
            binding.multiSelectBar.visibility = View.GONE
        }
        if (::adapter.isInitialized) {
            adapter.notifyDataSetChanged()
        }
        showRestoredHintOnNextLoad = false
        updateClipboardUi()
        binding.progressBar.visibility = View.GONE
        // Show the reselect button on the storage-selection page.
        binding.tvReselect.visibility = View.VISIBLE
        binding.btnRefresh.isEnabled = true

        // The "continue" row and the authorized subtitle appear only when the grant is persisted
        // and its volume passes isSavedVolumeAvailable.
        val hasSaved = savedTreeUri != null
            && hasPersistedReadPermission(savedTreeUri!!)
            && isSavedVolumeAvailable()

        val volumes = detectRemovableVolumes()
        rows.clear()

        // --- Continue with the last authorized folder ---
        val savedName = savedDisplayName
        val savedTitle = savedName.takeIf { it.isNotBlank() }
            ?: getString(R.string.l18n_last_chosen_folder)
        if (hasSaved) {
            val continueTitle = getString(R.string.l18n_otg_continue_last)
            val continueSubtitle = getString(R.string.l18n_otg_continue_subtitle_fmt, savedTitle)
            // The SAVED row carries no document; a tap calls enterTree with savedTreeUri, and path
            // holds the saved folder name.
            rows.add(OtgRow(
                title = continueTitle,
                subtitle = continueSubtitle,
                kind = RowKind.SAVED,
                path = savedName
            ))
        }

        // --- Removable volumes as entry points ---
        for (v in volumes) {
            // Every volume row gets the same subtitle, chosen by the saved grant rather than by
            // that volume.
            rows.add(buildVolumeRow(v, hasSaved))
        }
        binding.actionsBar.visibility = View.VISIBLE

        // Three header cases: no mounted volume (the hint depends on a saved grant), a saved grant
        // (the path names the saved folder), or volumes without a saved grant (the count fills the
        // format, e.g. 2 volumes give 2).
        if (volumes.isEmpty()) {
            binding.tvPath.text = getString(R.string.l18n_otg_no_storage)
            binding.tvEmpty.visibility = View.VISIBLE
            binding.tvEmpty.text = if (hasSaved)
                getString(R.string.l18n_otg_no_storage_saved_hint)
            else
                getString(R.string.l18n_otg_no_storage_hint)
        } else if (hasSaved) {
            // We have a known last-visited folder — show its name instead of a generic count.
            val folderLabel = savedName.takeIf { it.isNotBlank() } ?: getString(R.string.l18n_folder)
            binding.tvPath.text = getString(R.string.l18n_otg_last_visit_fmt, folderLabel)
            binding.tvEmpty.visibility = View.GONE
            binding.tvEmpty.text = ""
        } else {
            binding.tvPath.text = getString(R.string.l18n_otg_detected_fmt, volumes.size)
            // Non-empty list → no centered hint needed (top path + buttons are enough).
            binding.tvEmpty.visibility = View.GONE
            binding.tvEmpty.text = ""
        }
        // Applies the now empty query, so shownRows takes the new selection rows and the adapter
        // refreshes.
        applySearchFilter()
    }

    /**
     * An error on a single volume drops only that volume; callers read an empty result as no drive
     * attached.
     */
    @Suppress("DEPRECATION")
    private fun detectRemovableVolumes(): List<StorageVolume> {
        // Mounted removable volumes only; volumes that fail to report are skipped.
        return try {
            storageManager.storageVolumes.filter { v ->
                try {
                    v.isRemovable && isVolumeMounted(v)
                } catch (_: Exception) {
                    false
                }
            }
        } catch (_: Exception) {
            emptyList()
        }
    }

    /**
     * The states unmounted, removed, bad_removal and unmountable count as absent; every other
     * state counts as mounted.
     */
    private fun isVolumeMounted(v: StorageVolume): Boolean {
        return try {
            val state = v.state
            state != "unmounted" && state != "removed"
                && state != "bad_removal" && state != "unmountable"
        } catch (_: Exception) {
            // If we can't determine state, assume mounted.
            true
        }
    }

    /**
     * Label is the volume description, or the generic OTG label when blank or unreadable; path
     * keeps the label without the icon prefix.
     */
    private fun buildVolumeRow(v: StorageVolume, savedAccess: Boolean): OtgRow {
        val desc = try { v.getDescription(this) } catch (_: Exception) { null }
        val label = desc?.takeIf { it.isNotBlank() }
            ?: getString(R.string.source_otg)
        val title = "💾 $label"
        val subtitle = if (savedAccess) getString(R.string.l18n_otg_authorized_tap)
        else getString(R.string.l18n_otg_storage_authorize_tap)
        return OtgRow(
            title = title,
            subtitle = subtitle,
            kind = RowKind.VOLUME,
            path = label,
            volume = v
        )
    }

    /**
     * The saved tree opens whenever its grant and volume are usable, whichever volume row was
     * tapped.
     */
    private fun onVolumeClick(v: StorageVolume) {
        // If already authorized and saved, just navigate.
        if (savedTreeUri != null && hasPersistedReadPermission(savedTreeUri!!) && isSavedVolumeAvailable()) {
            enterTree(savedTreeUri!!)
            return
        }
        // Otherwise try the volume's own access intent, falling back to the tree picker.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            // Below Android Q the volume can issue its own access intent for the whole volume
            // (null directory); a null intent or an error falls through to the picker.
            @Suppress("DEPRECATION")
            val intent: Intent? = try { v.createAccessIntent(null) } catch (_: Exception) { null }
            if (intent != null) {
                @Suppress("DEPRECATION")
                startActivityForResult(intent, REQ_DIRECT_VOLUME)
                return
            }
        }
        launchOpenDocumentTree()
    }

    private fun launchOpenDocumentTree() {
        // Asks for read, write, persistable and prefix grants, so enterTree can persist the grant
        // and reach documents below the chosen folder.
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE).apply {
            flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                .or(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                .or(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
                .or(Intent.FLAG_GRANT_PREFIX_URI_PERMISSION)
        }
        try {
            @Suppress("DEPRECATION")
            startActivityForResult(intent, REQ_PICK_TREE)
        } catch (e: Exception) {
            // When no activity handles the picker, starting it throws; the toast shows the
            // exception message.
            Toast.makeText(this, getString(R.string.l18n_otg_picker_failed_fmt, e.message ?: ""), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Only the two request codes are handled; any other result is ignored. Canceling the picker
     * shows a no-access toast and stays on the current page.
     */
    @Suppress("DEPRECATION", "OVERRIDE_DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQ_DIRECT_VOLUME) {
            // A canceled or empty direct-volume result shows a toast and then falls back to the
            // picker.
            val uri = if (resultCode == Activity.RESULT_OK) data?.data else null
            if (uri == null) {
                Toast.makeText(this, getString(R.string.l18n_otg_direct_auth_failed), Toast.LENGTH_LONG).show()
                launchOpenDocumentTree()
                return
            }
            enterTree(uri)
            return
        }
        if (requestCode != REQ_PICK_TREE) return
        if (resultCode != Activity.RESULT_OK) {
            Toast.makeText(this, getString(R.string.l18n_otg_no_access), Toast.LENGTH_SHORT).show()
            return
        }
        val uri = data?.data ?: run {
            Toast.makeText(this, getString(R.string.l18n_otg_no_access), Toast.LENGTH_SHORT).show()
            return
        }
        enterTree(uri)
    }

    /**
     * Persists the grant, checks the root, resets navigation to the root, saves the grant and
     * starts the first listing. A root that cannot be opened as a directory sends the user back to
     * the selection page.
     */
    private fun enterTree(uri: Uri) {
        // Take persistable permission
        takePersistablePermission(uri)
        val root = try { DocumentFile.fromTreeUri(this, uri) } catch (_: Exception) { null }
        if (root == null || !isDirectorySafe(root)) {
            Toast.makeText(this, getString(R.string.l18n_otg_cannot_access), Toast.LENGTH_SHORT).show()
            showStorageSelectState()
            return
        }
        treeUri = uri
        rootDir = root
        currentDir = root
        dirStack.clear()
        dirScrollStack.clear()
        browserMode = true
        waitingSavedVolumeReturn = false
        binding.tvReselect.visibility = View.VISIBLE

        // This is an explicit/current authorization path, so avoid "restored" wording.
        showRestoredHintOnNextLoad = false
        updateClipboardUi()

        // Remember this authorization.
        val rootName = try { root.name } catch (_: Exception) { null }
        // The name saved with the grant is the root's name, or a generic label when it is blank or
        // unreadable.
        val displayName = rootName?.takeIf { it.isNotBlank() }
            ?: getString(R.string.l18n_last_chosen_folder)
        saveAuthorization(uri, displayName)

        loadDirectory(root)
    }

    /**
     * Tries read and write first and falls back to read. If both fail nothing is persisted,
     * hasPersistedReadPermission returns false later, and the tree cannot be restored on a later
     * start.
     */
    private fun takePersistablePermission(uri: Uri) {
        try {
            contentResolver.takePersistableUriPermission(
                uri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
            )
        } catch (_: Exception) {
            // Read/write was rejected; fall back to read.
            try {
                contentResolver.takePersistableUriPermission(
                    uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION
                )
            } catch (_: Exception) { }
        }
    }

    /**
     * Starts an asynchronous listing of dir. The order matters: the scroll snapshot is taken
     * before rows are cleared, the token is raised before work is queued so older results get
     * dropped, and the ancestor chain is copied because dirStack keeps changing on the main
     * thread.
     */
    private fun loadDirectory(
        dir: DocumentFile,
        restoreScroll: ScrollPosition? = null,
        preserveScroll: Boolean = false
    ) {
        // The saved volume is no longer available: go back to the storage selection page.
        if (savedTreeUri != null && !isSavedVolumeAvailable()) {
            // The wait flag is set only when a persisted grant exists, so onResume returns to the
            // tree only when it can.
            waitingSavedVolumeReturn = hasPersistedReadPermission(savedTreeUri!!)
            showStorageSelectState()
            return
        }
        // Resolve scroll target BEFORE we clear the list:
        //   1. explicit `restoreScroll` always wins
        //   2. else if caller asked for preserve, snapshot the current scroll
        //   3. else null -> no scroll restore
        val pendingScroll = restoreScroll ?: if (preserveScroll) captureScrollPosition() else null
        // This load owns the new value; every earlier load holds a smaller token.
        val token = ++loadToken
        currentDir = dir
        // Clearing the search fires the watcher, which filters the old rows once; they are cleared
        // a few lines below anyway.
        binding.etSearch.setText("")
        binding.progressBar.visibility = View.VISIBLE
        binding.tvEmpty.visibility = View.GONE
        // Hide the storage actions while the directory is loading.
        binding.actionsBar.visibility = View.GONE
        binding.tvPath.text = getString(R.string.l18n_reading)
        rows.clear()
        applySearchFilter()

        // Snapshot traversal chain (root -> parent -> current) before sending work to the
        // background thread.
        val documentChain: List<DocumentFile> = (dirStack.toList() + dir)

        // Sort settings are read here, so the worker uses the values current when the load
        // started, even if they change meanwhile.
        val sortMode = VideoSortMode.fromKey(VrSettings.getSortMode(this))
        val sortOrder = SortOrder.fromKey(VrSettings.getSortOrder(this))
        val vrFirst = VrSettings.isVrFirstEnabled(this)
        // Queued behind any running file operation or earlier load on the same single thread.
        executor.execute { loadDirectoryInBackground(dir, this, sortMode, vrFirst, sortOrder, documentChain, token, pendingScroll) }
    }

    /** 拼路径文本，用于标题/面包屑。空列表返回空串。 */
    private fun buildPathText(chain: List<DocumentFile>): String {
        // Example: chain [USB, Movies, VR] gives "USB › Movies › VR"; a document without a
        // readable name shows the unnamed label.
        return if (chain.isEmpty()) "" else chain.joinToString(" › ") { nameSafe(it) }
    }

    private fun showSortDialog() {
        // Refused while busy. After the dialog callback a browsed folder is reloaded without a
        // scroll target, so it opens at the top in the new order.
        if (fileOpRunning) {
            Toast.makeText(this, getString(R.string.l18n_otg_ops_busy), Toast.LENGTH_SHORT).show()
            return
        }
        SortDialog.show(this) {
            // 当前在浏览文件夹时立即重排当前目录
            if (browserMode) {
                // Reloading reads the new sort settings, so the new order applies to the folder on screen.
                currentDir?.let { loadDirectory(it) }
            }
        }
    }

    private fun onRowClick(row: OtgRow) {
        // The busy check comes first, then multi-select toggling, then dispatch by row kind.
        if (fileOpRunning) {
            Toast.makeText(this, getString(R.string.l18n_otg_ops_busy), Toast.LENGTH_SHORT).show()
            return
        }

        if (multiSelectMode) {
            toggleSelection(row)
            return
        }
        // 打开行之前先收起键盘。
        hideKeyboard()
        when (row.kind) {
            RowKind.VOLUME -> row.volume?.let { onVolumeClick(it) }
            RowKind.SAVED -> savedTreeUri?.let { enterTree(it) }
            RowKind.FOLDER -> row.document?.let { doc ->
                // 进入子目录前，把当前目录及其滚动位置压入栈
                currentDir?.let {
                    // The folder being left goes on dirStack and its scroll position on
                    // dirScrollStack in the same step, so goBack can pop both and the two stacks
                    // keep equal length.
                    dirStack.addLast(it)
                    dirScrollStack.addLast(captureScrollPosition())
                }
                loadDirectory(doc)
            }
            RowKind.VIDEO -> playVideo(row)
            RowKind.IMAGE -> openImagePreview(row)
            // Plain files cannot be opened here; only a toast is shown.
            RowKind.FILE -> Toast.makeText(this, getString(R.string.l18n_not_a_video), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Builds the playlist from the videos currently shown, so an active search limits it to
     * matching videos, then starts the player through QuotaGate.
     */
    private fun playVideo(clickedRow: OtgRow) {
        val list = shownRows
            .filter { it.kind == RowKind.VIDEO }
            .map { row ->
                val uriStr = row.document?.uri?.toString() ?: return@map null
                val title = row.displayName.ifBlank { getString(R.string.l18n_video) }
                PlayItem(uriStr, title)
            }.filterNotNull()

        if (list.isEmpty()) {
            Toast.makeText(this, getString(R.string.l18n_otg_no_playable), Toast.LENGTH_SHORT).show()
            return
        }

        // Matches the clicked row by identity; a row missing from the shown videos gives -1,
        // raised to 0. Example: shown videos [a, b, c] and a tap on b give index 1.
        val index = shownRows.filter { it.kind == RowKind.VIDEO }.indexOfFirst { it === clickedRow }.coerceAtLeast(0)
        PlaybackQueue.setPlaylist(list, index)

        val doc = clickedRow.document ?: return
        val title = clickedRow.displayName.ifBlank { getString(R.string.l18n_video) }

        try {
            val intent = Intent(this, PlayerActivity::class.java).apply {
                // The player also gets the clicked URI and title directly, with read permission
                // granted on the intent.
                putExtra("video_uri", doc.uri.toString())
                putExtra("extra_video_title", title)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            QuotaGate.startPlayerOrPrompt(this, intent)
        } catch (e: Exception) {
            Toast.makeText(
                this,
                getString(R.string.l18n_start_player_failed_fmt, e.message ?: ""),
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    /** 打开当前文件夹的图片轮播（非 VIP 时排除 TIFF），定位到 clickedRow。 */
    private fun openImagePreview(clickedRow: OtgRow) {
        // Ignored silently while an operation runs.
        if (fileOpRunning) return

        // interceptIfNeeded may consume the tap for the clicked file name; then no preview starts.
        if (TifVipGate.interceptIfNeeded(this, clickedRow.title)) {
            return
        }

        val isVip = TifVipGate.isVip(this)
        // Unlike playVideo, the image list comes from all rows of the folder, not only those
        // matching the search. Users who are not VIP get TIFF files left out of the sequence.
        val imageRows = rows
            .filter { it.kind == RowKind.IMAGE && it.document != null }
            .filter { isVip || !TifVipGate.isTiffName(it.displayName.ifBlank { it.title }) }

        if (imageRows.isEmpty()) {
            Toast.makeText(this, getString(R.string.l18n_otg_ops_no_images), Toast.LENGTH_SHORT).show()
            return
        }
        // Example: images [p1, p2.tif, p3] for a non-VIP user become [p1, p3]; tapping p3 gives
        // start index 1.
        val index = imageRows.indexOfFirst { it === clickedRow }.coerceAtLeast(0)
        // uris and titles stay parallel: each URI is added together with its title.
        val uris = ArrayList<String>(imageRows.size)
        val titles = ArrayList<String>(imageRows.size)
        imageRows.forEach { row ->
            val uri = row.document?.uri?.toString() ?: return@forEach
            uris.add(uri)
            titles.add(row.displayName.ifBlank { getString(R.string.l18n_otg_ops_image) })
        }
        if (uris.isEmpty()) {
            Toast.makeText(this, getString(R.string.l18n_otg_ops_no_images), Toast.LENGTH_SHORT).show()
            return
        }
        try {
            val intent = Intent(this, ImagePreviewActivity::class.java).apply {
                putStringArrayListExtra("extra_image_uris", uris)
                putStringArrayListExtra("extra_image_titles", titles)
                putExtra("extra_start_index", index)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            startActivity(intent)
        } catch (e: Exception) {
            Toast.makeText(
                this,
                getString(R.string.l18n_otg_ops_open_image_failed_fmt, e.message ?: ""),
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    /**
     * Collects per-entry outcomes of one paste run. An entry lands in successNames once its copy
     * succeeded, even when removing a cut source then failed; that case is also listed in
     * cutDeleteFailures with the delete result.
     */
    private class PasteBatchResult(val total: Int) {
        val successNames = ArrayList<String>()
        val failures = ArrayList<String>()
        /** Cut entries whose source could not be deleted after paste (source may linger). */
        val cutDeleteFailures = ArrayList<Pair<String, DocumentFileOpHelper.OpResult>>()
    }

    // ============ Long press menu ============

    private fun onRowLongClick(row: OtgRow) {
        // Long press only acts in directory browsing mode; rows without a document do nothing.
        if (!browserMode) return
        // The browse-mode check comes first, so on the selection page a long press does nothing at
        // all.
        if (fileOpRunning) {
            Toast.makeText(this, getString(R.string.l18n_otg_ops_busy), Toast.LENGTH_SHORT).show()
            return
        }
        // Multi-select mode: long press toggles the row's selection.
        if (multiSelectMode) {
            toggleSelection(row)
            return
        }
        // Rows without a document do nothing.
        val doc = row.document ?: return
        // Volume and saved rows have no single-item menu.
        if (row.kind == RowKind.VOLUME || row.kind == RowKind.SAVED) return
        hideKeyboard()
        // labels and actions are filled in the same order, so the tapped index picks the matching
        // action. Example: with one clipboard entry the menu has 8 items and index 6 is paste.
        val labels = ArrayList<String>(9)
        val actions = ArrayList<() -> Unit>(9)
        labels.add(getString(R.string.l18n_otg_ops_menu_multi_select))
        actions.add { enterMultiSelectMode(row) }
        labels.add(getString(R.string.details_menu))
        actions.add { showFileDetails(row) }
        labels.add(getString(R.string.l18n_otg_ops_menu_rename))
        actions.add { showRenameDialog(row, doc) }
        labels.add(getString(R.string.l18n_otg_ops_menu_copy))
        actions.add { copyToClipboard(row, doc, cut = false) }
        labels.add(getString(R.string.l18n_otg_ops_menu_cut))
        actions.add { copyToClipboard(row, doc, cut = true) }
        labels.add(getString(R.string.l18n_otg_ops_menu_delete))
        actions.add { confirmDelete(row, doc) }
        // Paste and cancel items appear only with a clipboard; their labels name the single entry
        // or give the entry count.
        if (clipboardEntries.isNotEmpty()) {
            val single = clipboardEntries.size == 1
            labels.add(
                if (single) {
                    getString(R.string.l18n_otg_ops_menu_paste_fmt, clipboardEntries[0].name)
                } else {
                    getString(R.string.l18n_otg_ops_menu_paste_multi_fmt, clipboardEntries.size)
                }
            )
            actions.add { pasteFromClipboard() }
            labels.add(
                if (single) {
                    getString(
                        R.string.l18n_otg_ops_menu_cancel_clipboard_fmt,
                        clipboardEntries[0].name
                    )
                } else {
                    getString(
                        R.string.l18n_otg_ops_menu_cancel_clipboard_multi_fmt,
                        clipboardEntries.size
                    )
                }
            )
            actions.add { cancelClipboard() }
        }
        AlertDialog.Builder(this)
            .setTitle(row.displayName.ifBlank { row.title })
            .setItems(labels.toTypedArray()) { _, which -> actions.getOrNull(which)?.invoke() }
            .setNegativeButton(R.string.l18n_otg_ops_menu_cancel, null)
            .show()
    }

    // ============ Long press menu: file details ============

    private fun showFileDetails(row: OtgRow) {
        // Refused while busy. The reads are queued on the executor, so they also wait behind any
        // listing or operation already queued.
        if (fileOpRunning) {
            Toast.makeText(this, getString(R.string.l18n_otg_ops_busy), Toast.LENGTH_SHORT).show()
            return
        }
        // Attribute reads can block, so they run on the executor; the main thread only shows the result.
        val doc = row.document ?: return
        val fallbackName = row.displayName.ifBlank { row.title }
        executor.execute {
            val fields =
                try {
                    readDetailsFields(doc, fallbackName)
                } catch (_: Throwable) {
                    null
                }
            // Shown only if the activity is still alive; any throwable while reading becomes a
            // read-failed toast.
            runOnUiThread {
                if (!isUiAlive()) return@runOnUiThread
                if (fields == null) {
                    Toast
                        .makeText(
                            this,
                            getString(R.string.details_read_failed),
                            Toast.LENGTH_SHORT
                        ).show()
                } else {
                    FileDetailsDialog.show(this, getString(R.string.details_title), fields)
                }
            }
        }
    }

    /**
     * Runs on the executor. Each attribute read is guarded separately so one failure falls back to a
     * default instead of failing the whole list. Returns 5 lines in a fixed order.
     */
    private fun readDetailsFields(doc: androidx.documentfile.provider.DocumentFile, fallbackName: String): List<Pair<String, String>> {
        // A failing directory check counts as a file, so a length is then requested.
        val isDir = try {
            doc.isDirectory
        } catch (_: Exception) {
            false
        }
        // The helper's name takes precedence; the row's name is used when it is blank.
        val name = try {
            DocumentFileOpHelper.nameOf(doc)
        } catch (_: Exception) {
            ""
        }.ifBlank { fallbackName }
        val uri = try {
            doc.uri.toString()
        } catch (_: Exception) {
            ""
        }
        val mime = try {
            doc.type ?: ""
        } catch (_: Exception) {
            ""
        }
        // -1 marks an unknown size for folders and failed reads, and 0 is the fallback time; both
        // go to FileDetailsDialog's formatters.
        val length = if (isDir) {
            -1L
        } else {
            try {
                doc.length()
            } catch (_: Exception) {
                -1L
            }
        }
        val modified = try {
            doc.lastModified()
        } catch (_: Exception) {
            0L
        }
        return listOf(
            getString(R.string.details_name) to name,
            getString(R.string.details_uri) to uri,
            getString(R.string.details_mime) to mime,
            getString(R.string.details_size) to FileDetailsDialog.formatSize(length),
            getString(R.string.details_modified) to FileDetailsDialog.formatTime(modified)
        )
    }

    // ============ Long press menu: copy to clipboard ============

    private fun copyToClipboard(row: OtgRow, doc: androidx.documentfile.provider.DocumentFile, cut: Boolean) {
        // Files carry their MIME type; folders get an empty one.
        val mime = if (row.kind == RowKind.FOLDER) "" else (try { doc.type ?: "" } catch (_: Exception) { "" })
        // Display name comes from the row, without a file system call.
        val entry = DocumentFileOpHelper.ClipboardEntry(
            doc,
            doc.uri,
            row.displayName.ifBlank { row.title },
            row.kind == RowKind.FOLDER,
            cut,
            mime
        )
        // A single copy or cut replaces the whole clipboard, including several entries copied
        // earlier.
        clipboardEntries.clear()
        clipboardEntries.add(entry)
        updateClipboardUi()
        Toast
            .makeText(
                this,
                getString(
                    if (cut) R.string.l18n_otg_ops_cut_done_fmt else R.string.l18n_otg_ops_copy_done_fmt,
                    entry.name
                ),
                Toast.LENGTH_SHORT
            ).show()
    }

    /**
     * Does nothing when empty; count and first name are read before clearing, for the toast.
     */
    private fun cancelClipboard() {
        if (clipboardEntries.isEmpty()) return
        val count = clipboardEntries.size
        val mainName = clipboardEntries[0].name
        clipboardEntries.clear()
        updateClipboardUi()
        Toast
            .makeText(
                this,
                if (count == 1) {
                    getString(R.string.l18n_otg_ops_clipboard_canceled_fmt, mainName)
                } else {
                    getString(R.string.l18n_otg_ops_multi_clipboard_canceled_fmt, count)
                },
                Toast.LENGTH_SHORT
            ).show()
    }

    // ============ Rename ============

    private fun showRenameDialog(row: OtgRow, doc: androidx.documentfile.provider.DocumentFile) {
        if (fileOpRunning) {
            Toast.makeText(this, getString(R.string.l18n_otg_ops_busy), Toast.LENGTH_SHORT).show()
            return
        }
        // Display name comes from the row, without a file system call.
        val oldName = row.displayName.ifBlank { row.title }
        // The field is prefilled with the old name; the text is trimmed on confirm and checked
        // only then.
        val input =
            EditText(this).apply {
                isSingleLine = true
                inputType = InputType.TYPE_CLASS_TEXT
                hint = getString(R.string.l18n_otg_ops_rename_hint)
                // Prefill the current name with the cursor at its end.
                setText(oldName)
                setSelection(text.length)
            }
        val container =
            android.widget.LinearLayout(this).apply {
                orientation = android.widget.LinearLayout.VERTICAL
                setPadding(dp(20), dp(6), dp(20), 0)
                addView(
                    input,
                    android.widget.LinearLayout.LayoutParams(
                        android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                        android.widget.LinearLayout.LayoutParams.WRAP_CONTENT
                    )
                )
            }
        val dialog =
            AlertDialog
                .Builder(this)
                .setTitle(getString(R.string.l18n_otg_ops_rename_title_fmt, oldName))
                .setView(container)
                .setPositiveButton(R.string.l18n_otg_ops_rename_confirm) { _, _ ->
                    performRename(oldName, doc, input.text.toString().trim())
                }.setNegativeButton(R.string.l18n_otg_ops_menu_cancel, null)
                .create()
        dialog.show()
        input.requestFocus()
        // Show the keyboard together with the dialog.
        try {
            dialog.window?.setSoftInputMode(
                android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
            )
        } catch (_: Exception) {
        }
    }

    /**
     * Validation runs on the main thread before any state changes, so an invalid name gets a toast
     * without starting an operation.
     */
    private fun performRename(
        oldName: String,
        doc: androidx.documentfile.provider.DocumentFile,
        newName: String
    ) {
        val reason = DocumentFileOpHelper.validateName(newName)
        if (reason != null) {
            Toast.makeText(this, getString(failureTextRes(reason)), Toast.LENGTH_SHORT).show()
            return
        }
        // Only one file operation runs at a time.
        if (!beginFileOp()) return
        showOpProgress(getString(R.string.l18n_otg_ops_working_fmt, oldName))
        // Capture the directory now so the worker does not read activity state.
        val targetDir = currentDir
        // endFileOp runs before the alive check, so the busy flag is cleared even if the activity
        // is going away.
        executor.execute {
            val result = DocumentFileOpHelper.rename(doc, newName, targetDir)
            runOnUiThread {
                endFileOp()
                if (!isUiAlive()) return@runOnUiThread
                if (result.success) {
                    Toast
                        .makeText(
                            this,
                            getString(R.string.l18n_otg_ops_rename_done_fmt, newName),
                            Toast.LENGTH_SHORT
                        ).show()
                    // The default preserveScroll keeps the list near the renamed row; on failure
                    // the listing is left unchanged.
                    reloadCurrentDirectory()
                } else {
                    Toast
                        .makeText(
                            this,
                            getString(R.string.l18n_otg_ops_rename_failed_fmt, failureText(result)),
                            Toast.LENGTH_LONG
                        ).show()
                }
            }
        }
    }

    // ============ Paste ============

    private fun pasteFromClipboard() {
        // Needs a clipboard and a current folder. The entries are copied, so later clipboard
        // changes on the main thread cannot affect the running batch.
        if (clipboardEntries.isEmpty()) return
        val destination = currentDir ?: return
        if (!beginFileOp()) return
        val entriesSnapshot = ArrayList(clipboardEntries)
        showOpProgress(getString(R.string.l18n_otg_ops_multi_working_fmt, entriesSnapshot.size))
        executor.execute {
            val result = pasteEntries(entriesSnapshot, destination)
            runOnUiThread {
                endFileOp()
                if (!isUiAlive()) return@runOnUiThread
                // finishPaste picks the toast and decides whether the clipboard is cleared.
                finishPaste(entriesSnapshot, result)
            }
        }
    }

    /**
     * Runs on the executor. Entries are handled in order and independently: a failure records its
     * text and the loop goes on with the next entry.
     */
    private fun pasteEntries(entries: List<DocumentFileOpHelper.ClipboardEntry>, targetDir: DocumentFile): PasteBatchResult {
        val result = PasteBatchResult(entries.size)
        val context = applicationContext
        for (entry in entries) {
            // Resolve each entry's source on the worker thread; null means the source is gone.
            val sourceDoc =
            DocumentFileOpHelper.resolveClipboardSource(context, entry)
            if (sourceDoc == null) {
                result.failures.add(getString(failureTextRes(DocumentFileOpHelper.FailureReason.SOURCE_MISSING)))
                continue
            }
            // A folder cannot be pasted into itself or one of its descendants.
            if (entry.isDirectory && DocumentFileOpHelper.isSameOrDescendant(targetDir, sourceDoc)) {
                result.failures.add(getString(R.string.l18n_otg_ops_cannot_paste_into_self))
                continue
            }
            val attempt =
                try {
                    // The entry's own name is the target name; an exception escaping the helper
                    // becomes COPY_FAILED with the exception message as detail.
                    DocumentFileOpHelper.copy(contentResolver, sourceDoc, targetDir, entry.name)
                } catch (e: Exception) {
                    failResult(DocumentFileOpHelper.FailureReason.COPY_FAILED, e.message)
                }
            if (!attempt.success) {
                result.failures.add(failureText(attempt))
                continue
            }
            // A cut source is deleted only after a successful copy, so a failed copy never loses
            // the source.
            if (entry.isCut) {
                // Cut: delete the source after a successful copy.
                val del = DocumentFileOpHelper.deleteRecursive(sourceDoc)
                if (!del.success) {
                    // The copy succeeded but the source remains; record it separately.
                    result.cutDeleteFailures.add(entry.name to del)
                }
            }
            // Reached for every copied entry, including cuts whose source deletion failed.
            result.successNames.add(entry.name)
        }
        return result
    }

    /**
     * Reports a paste run on the main thread, with separate messages for one entry and for
     * several. The clipboard is cleared and the folder reloaded whenever at least one entry was
     * copied; when none was, both are kept so the user can retry. An empty snapshot returns at
     * once.
     */
    private fun finishPaste(entries: List<DocumentFileOpHelper.ClipboardEntry>, result: PasteBatchResult) {
        if (entries.size <= 1) {
            val entry = entries.firstOrNull() ?: return
            if (result.successNames.isEmpty()) {
                val reason = result.failures.firstOrNull() ?: getString(R.string.l18n_unknown_error)
                Toast.makeText(this, getString(R.string.l18n_otg_ops_paste_failed_fmt, reason), Toast.LENGTH_LONG).show()
            } else if (result.cutDeleteFailures.isNotEmpty()) {
                Toast.makeText(
                    this,
                    getString(R.string.l18n_otg_ops_cut_delete_failed_fmt, failureText(result.cutDeleteFailures[0].second)),
                    Toast.LENGTH_LONG
                ).show()
                clipboardEntries.clear()
                reloadCurrentDirectory(preserveScroll = true)
            } else {
                val stringRes = if (entry.isCut) R.string.l18n_otg_ops_move_done_fmt else R.string.l18n_otg_ops_paste_done_fmt
                Toast.makeText(this, getString(stringRes, entry.name), Toast.LENGTH_SHORT).show()
                clipboardEntries.clear()
                reloadCurrentDirectory(preserveScroll = true)
            }
            updateClipboardUi()
            return
        }

        val successCount = result.successNames.size
        val failureCount = result.failures.size
        // The check order decides the message: total failure, partial failure, leftover cut
        // sources, full success. Example: 5 entries with 3 copied and 2 failed get the partial
        // message with 3 and 2, even if one of the 3 cut sources also remained.
        when {
            successCount == 0 -> {
                val reason = result.failures.firstOrNull() ?: getString(R.string.l18n_unknown_error)
                Toast.makeText(
                    this,
                    getString(R.string.l18n_otg_ops_multi_paste_failed_fmt, reason),
                    Toast.LENGTH_LONG
                ).show()
            }
            failureCount > 0 -> {
                Toast.makeText(
                    this,
                    getString(R.string.l18n_otg_ops_multi_paste_partial_fmt, successCount, failureCount),
                    Toast.LENGTH_LONG
                ).show()
                clipboardEntries.clear()
                reloadCurrentDirectory(preserveScroll = true)
            }
            result.cutDeleteFailures.isNotEmpty() -> {
                Toast.makeText(
                    this,
                    getString(R.string.l18n_otg_ops_multi_paste_cut_delete_failed_fmt, successCount, result.cutDeleteFailures.size),
                    Toast.LENGTH_LONG
                ).show()
                clipboardEntries.clear()
                reloadCurrentDirectory(preserveScroll = true)
            }
            else -> {
                Toast.makeText(
                    this,
                    getString(R.string.l18n_otg_ops_multi_paste_done_fmt, successCount),
                    Toast.LENGTH_SHORT
                ).show()
                clipboardEntries.clear()
                reloadCurrentDirectory(preserveScroll = true)
            }
        }
        updateClipboardUi()
    }

    private fun showNewFolderDialog() {
        if (fileOpRunning) {
            Toast.makeText(this, getString(R.string.l18n_otg_ops_busy), Toast.LENGTH_SHORT).show()
            return
        }
        // Needs an open folder; on confirm the trimmed name goes to performCreateFolderAndPaste,
        // which also pastes any clipboard content into the new folder.
        if (!browserMode || currentDir == null) return

        val input = EditText(this).apply {
            inputType = InputType.TYPE_CLASS_TEXT
            setSingleLine(true)
            hint = getString(R.string.l18n_otg_ops_new_folder_hint)
        }
        val wrapper = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(6), dp(20), 0)
            addView(input, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ))
        }
        val dialog = AlertDialog.Builder(this)
            .setTitle(R.string.l18n_otg_ops_new_folder_title)
            .setView(wrapper)
            .setPositiveButton(R.string.l18n_otg_ops_new_folder_confirm) { _, _ ->
                performCreateFolderAndPaste(input.text.toString().trim())
            }
            .setNegativeButton(R.string.l18n_otg_ops_menu_cancel, null)
            .create()
        dialog.show()
        input.requestFocus()
        try {
            dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
        } catch (_: Exception) {
        }
    }

    /**
     * The clipboard snapshot is taken on the main thread before the operation starts. The worker
     * checks write access, checks for an existing child with that name, creates the folder, then
     * pastes the snapshot into it; a failing step reports through uiNewFolderDone and stops.
     */
    private fun performCreateFolderAndPaste(folderName: String) {
        val reason = DocumentFileOpHelper.validateName(folderName)
        if (reason != null) {
            Toast.makeText(this, getString(failureTextRes(reason)), Toast.LENGTH_SHORT).show()
            return
        }
        val parent = currentDir ?: return
        val clipboardSnapshot = ArrayList(clipboardEntries)
        if (!beginFileOp()) return
        val startText = getString(R.string.l18n_otg_ops_working_fmt, folderName)
        showOpProgress(startText)

        executor.execute {
            if (!DocumentFileOpHelper.canWrite(parent)) {
                uiNewFolderDone(
                    folderName,
                    failResult(DocumentFileOpHelper.FailureReason.NO_WRITE_PERMISSION),
                    null,
                    clipboardSnapshot
                )
                return@execute
            }
            if (DocumentFileOpHelper.findChildNamed(parent, folderName) != null) {
                uiNewFolderDone(
                    folderName,
                    failResult(DocumentFileOpHelper.FailureReason.NAME_CONFLICT),
                    null,
                    clipboardSnapshot
                )
                return@execute
            }
            // A SecurityException is reported as missing write permission with its message; any
            // other exception, or a null from createDirectory, is reported as COPY_FAILED.
            val createdDir = try {
                parent.createDirectory(folderName)
            } catch (e: SecurityException) {
                uiNewFolderDone(
                    folderName,
                    failResult(DocumentFileOpHelper.FailureReason.NO_WRITE_PERMISSION, e.message),
                    null,
                    clipboardSnapshot
                )
                return@execute
            } catch (_: Exception) {
                null
            }
            if (createdDir == null) {
                uiNewFolderDone(
                    folderName,
                    failResult(DocumentFileOpHelper.FailureReason.COPY_FAILED),
                    null,
                    clipboardSnapshot
                )
                return@execute
            }

            // With an empty clipboard only the folder is created and pasteResult stays null.
            if (clipboardSnapshot.isEmpty()) {
                uiNewFolderDone(folderName, DocumentFileOpHelper.OpResult.ok(), null, clipboardSnapshot)
                return@execute
            }

            val pasteResult = pasteEntries(clipboardSnapshot, createdDir)
            uiNewFolderDone(folderName, DocumentFileOpHelper.OpResult.ok(), pasteResult, clipboardSnapshot)
        }
    }

    /**
     * Called from the worker; its body runs on the main thread. endFileOp comes before the alive
     * check, so the busy flag never stays set. The clipboard is kept on the early returns
     * (creation failed, nothing to paste, nothing copied) and cleared otherwise.
     */
    private fun uiNewFolderDone(
        folderName: String,
        createResult: DocumentFileOpHelper.OpResult,
        pasteResult: PasteBatchResult?,
        pasteSourceEntries: List<DocumentFileOpHelper.ClipboardEntry>
    ) {
        runOnUiThread {
            endFileOp()
            if (!isUiAlive()) return@runOnUiThread
            if (!createResult.success) {
                Toast.makeText(
                    this,
                    getString(R.string.l18n_otg_ops_new_folder_failed_fmt, failureText(createResult)),
                    Toast.LENGTH_LONG
                ).show()
                reloadCurrentDirectory(preserveScroll = true)
                updateClipboardUi()
                return@runOnUiThread
            }
            if (pasteResult == null) {
                Toast.makeText(this, getString(R.string.l18n_otg_ops_new_folder_done_fmt, folderName), Toast.LENGTH_SHORT).show()
                reloadCurrentDirectory(preserveScroll = true)
                updateClipboardUi()
                return@runOnUiThread
            }
            if (pasteResult.successNames.isEmpty()) {
                val reason = pasteResult.failures.firstOrNull() ?: getString(R.string.l18n_unknown_error)
                Toast.makeText(
                    this,
                    getString(R.string.l18n_otg_ops_new_folder_paste_failed_fmt, reason),
                    Toast.LENGTH_LONG
                ).show()
                reloadCurrentDirectory(preserveScroll = true)
                updateClipboardUi()
                return@runOnUiThread
            }
            val successCount = pasteResult.successNames.size
            val failureCount = pasteResult.failures.size
            // Single-entry cases come first, then partial failures, then leftover cut sources for
            // several entries, then full success. Example: 4 entries all copied with 1 cut source
            // left give the cut-delete message with 4 and 1.
            when {
                pasteSourceEntries.size <= 1 && pasteResult.cutDeleteFailures.isNotEmpty() -> {
                    Toast.makeText(
                        this,
                        getString(
                            R.string.l18n_otg_ops_cut_delete_failed_fmt,
                            failureText(pasteResult.cutDeleteFailures[0].second)
                        ),
                        Toast.LENGTH_LONG
                    ).show()
                }
                pasteSourceEntries.size <= 1 -> {
                    Toast.makeText(
                        this,
                        getString(R.string.l18n_otg_ops_new_folder_pasted_fmt, folderName),
                        Toast.LENGTH_SHORT
                    ).show()
                }
                failureCount > 0 -> {
                    Toast.makeText(
                        this,
                        getString(
                            R.string.l18n_otg_ops_multi_new_folder_paste_partial_fmt,
                            folderName,
                            successCount,
                            failureCount
                        ),
                        Toast.LENGTH_LONG
                    ).show()
                }
                pasteSourceEntries.size > 1 && pasteResult.cutDeleteFailures.isNotEmpty() -> {
                    Toast.makeText(
                        this,
                        getString(
                            R.string.l18n_otg_ops_multi_paste_cut_delete_failed_fmt,
                            successCount,
                            pasteResult.cutDeleteFailures.size
                        ),
                        Toast.LENGTH_LONG
                    ).show()
                }
                else -> {
                    Toast.makeText(
                        this,
                        getString(
                            R.string.l18n_otg_ops_multi_new_folder_pasted_fmt,
                            folderName,
                            successCount
                        ),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
            clipboardEntries.clear()
            reloadCurrentDirectory(preserveScroll = true)
            updateClipboardUi()
        }
    }

    private fun confirmDelete(row: OtgRow, doc: DocumentFile) {
        if (fileOpRunning) {
            Toast.makeText(this, getString(R.string.l18n_otg_ops_busy), Toast.LENGTH_SHORT).show()
            return
        }
        // The dialog title uses the row's name, with no file system call.
        val name = row.displayName.ifBlank { row.title }
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.l18n_otg_ops_delete_title_fmt, name))
            .setMessage(R.string.l18n_otg_ops_delete_message)
            .setPositiveButton(R.string.l18n_otg_ops_delete_confirm) { _, _ ->
                performDelete(name, doc)
            }
            .setNegativeButton(R.string.l18n_otg_ops_menu_cancel, null)
            .show()
    }

    /**
     * On success the folder reloads with its scroll kept; on failure the listing is left as it is.
     */
    private fun performDelete(name: String, doc: DocumentFile) {
        if (!beginFileOp()) return
        val startText = getString(R.string.l18n_otg_ops_working_fmt, name)
        showOpProgress(startText)
        executor.execute {
            val result = DocumentFileOpHelper.deleteRecursive(doc)
            runOnUiThread {
                endFileOp()
                if (!isUiAlive()) return@runOnUiThread
                if (result.success) {
                    Toast.makeText(this, getString(R.string.l18n_otg_ops_delete_done_fmt, name), Toast.LENGTH_SHORT).show()
                    reloadCurrentDirectory(preserveScroll = true)
                } else {
                    Toast.makeText(
                        this,
                        getString(R.string.l18n_otg_ops_delete_failed_fmt, failureText(result)),
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        }
    }

    private fun confirmBatchDelete() {
        if (!multiSelectMode) return
        // Targets are fixed when the dialog is built, so selection changes after that do not
        // affect the delete.
        val targets = selectedRows()
        if (targets.isEmpty()) {
            Toast.makeText(this, getString(R.string.l18n_otg_ops_multi_nothing_selected), Toast.LENGTH_SHORT).show()
            return
        }
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.l18n_otg_ops_multi_delete_title_fmt, targets.size))
            .setMessage(R.string.l18n_otg_ops_multi_delete_message)
            .setPositiveButton(R.string.l18n_otg_ops_delete_confirm) { _, _ ->
                performBatchDelete(targets)
            }
            .setNegativeButton(R.string.l18n_otg_ops_menu_cancel, null)
            .show()
    }

    /**
     * Deletes targets one at a time, and a failure continues with the rest. Rows without a
     * document are skipped and counted in neither total. Example: 5 targets with 4 deleted and 1
     * failed give the partial message with 4 and 1.
     */
    private fun performBatchDelete(targets: List<OtgRow>) {
        if (!beginFileOp()) return
        val total = targets.size
        val startText = getString(R.string.l18n_otg_ops_multi_working_fmt, total)
        showOpProgress(startText)
        executor.execute {
            var success = 0
            val failures = ArrayList<String>()
            for (target in targets) {
                val doc = target.document ?: continue
                val result = DocumentFileOpHelper.deleteRecursive(doc)
                if (result.success) success++ else failures.add(failureText(result))
            }
            runOnUiThread {
                endFileOp()
                if (!isUiAlive()) return@runOnUiThread
                // Multi-select is left, clearing the selection, before the toast and the reload.
                exitMultiSelectMode()
                val msg = if (failures.isEmpty()) {
                    getString(R.string.l18n_otg_ops_multi_delete_done_fmt, success)
                } else {
                    getString(R.string.l18n_otg_ops_multi_delete_partial_fmt, success, failures.size)
                }
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
                reloadCurrentDirectory(preserveScroll = true)
            }
        }
    }

    // ================= multi-select =================


    private fun isSelectable(row: OtgRow): Boolean {
        // Only browser rows backed by a document can be selected; selection-page rows never can.
        if (row.document == null) return false
        if (row.kind == RowKind.VOLUME || row.kind == RowKind.SAVED) return false
        return true
    }

    /**
     * The key is the document URI string; a failing read yields null, and callers then skip the
     * row.
     */
    private fun rowKey(row: OtgRow): String? = try {
        row.document?.uri?.toString()
    } catch (_: Exception) {
        null
    }

    /**
     * Walks rows, not shownRows, so selected rows hidden by a search are still returned, in
     * listing order.
     */
    private fun selectedRows(): List<OtgRow> {
        if (selectedUris.isEmpty()) return emptyList()
        return rows.filter { isSelectable(it) && rowKey(it)?.let(selectedUris::contains) == true }
    }

    /**
     * Starts with only the long-pressed row selected.
     */
    private fun enterMultiSelectMode(firstRow: OtgRow) {
        if (!browserMode || !isSelectable(firstRow)) return
        multiSelectMode = true
        selectedUris.clear()
        rowKey(firstRow)?.let { selectedUris.add(it) }
        hideKeyboard()
        if (::adapter.isInitialized) {
            adapter.notifyDataSetChanged()
        }
        updateMultiSelectUi()
    }

    /**
     * Refreshes the bars even when multi-select was already off.
     */
    private fun exitMultiSelectMode() {
        if (multiSelectMode) {
            multiSelectMode = false
            selectedUris.clear()
            if (::adapter.isInitialized) adapter.notifyDataSetChanged()
        }
        updateMultiSelectUi()
        updateClipboardUi()
    }

    /**
     * Adds the row's key if absent, removes it if present, then refreshes highlights and the
     * count.
     */
    private fun toggleSelection(row: OtgRow) {
        if (!isSelectable(row)) return
        val key = rowKey(row) ?: return
        if (selectedUris.contains(key)) selectedUris.remove(key) else selectedUris.add(key)
        if (::adapter.isInitialized) adapter.notifyDataSetChanged()
        updateMultiSelectUi()
    }

    /**
     * Works on shown rows only: if all of them are selected it clears the selection, otherwise it
     * replaces the selection with exactly the shown rows. Example: 3 shown rows with 1 hidden row
     * selected end with those 3 selected and the hidden one dropped.
     */
    private fun selectAllRows() {
        if (!multiSelectMode) return
        val candidates = shownRows.filter { isSelectable(it) }.mapNotNull { rowKey(it) }
        if (candidates.isEmpty()) {
            Toast.makeText(this, getString(R.string.l18n_otg_ops_multi_nothing_selected), Toast.LENGTH_SHORT).show()
            return
        }
        if (selectedUris.containsAll(candidates)) {
            selectedUris.clear()
        } else {
            selectedUris.clear()
            selectedUris.addAll(candidates)
        }
        if (::adapter.isInitialized) adapter.notifyDataSetChanged()
        updateMultiSelectUi()
    }

    /**
     * Handles three states: selection page, browsing without multi-select, and multi-select with
     * its count in tvPath.
     */
    private fun updateMultiSelectUi() {
        if (!::binding.isInitialized) return
        val b = binding
        if (!browserMode) {
            b.multiSelectBar.visibility = View.GONE
            updateClipboardUi()
            return
        }
        if (!multiSelectMode) {
            b.multiSelectBar.visibility = View.GONE
            b.tvPath.text = currentPathText
            updateClipboardUi()
            return
        }

        val count = selectedUris.size
        b.multiSelectBar.visibility = View.VISIBLE
        b.tvPath.text = getString(R.string.l18n_otg_ops_multi_selected_fmt, count)

        // Copy, cut and delete are dimmed to alpha 0.4 when nothing is selected or an operation
        // runs.
        val hasSelection = count > 0 && !fileOpRunning
        listOf(b.btnMsCopy, b.btnMsCut, b.btnMsDelete).forEach {
            it.isEnabled = hasSelection
            it.alpha = if (hasSelection) 1.0f else 0.4f
        }
        b.btnMsSelectAll.isEnabled = !fileOpRunning

        val totalSelectable = shownRows.count { isSelectable(it) }
        // Example: 4 selectable shown rows with 4 keys selected switch the button to the unselect
        // label.
        val allSelected = totalSelectable > 0 && count >= totalSelectable
        b.btnMsSelectAll.text = getString(
            if (allSelected) R.string.l18n_otg_ops_multi_unselect_all else R.string.l18n_otg_ops_multi_select_all
        )
        updateClipboardUi()
    }

    /**
     * Only in multi-select; keeps keys of selectable rows still in rows, so selections hidden by a
     * search survive a reload.
     */
    private fun pruneSelection() {
        if (!multiSelectMode) return
        val validKeys = rows.filter { isSelectable(it) }.mapNotNull { rowKey(it) }.toHashSet()
        selectedUris.retainAll(validKeys)
    }

    /**
     * Builds one entry per selected row with the same cut flag, replaces the clipboard, then
     * leaves multi-select.
     */
    private fun copySelectedToClipboard(isCut: Boolean) {
        val rowsSel = selectedRows()
        if (rowsSel.isEmpty()) {
            Toast.makeText(this, getString(R.string.l18n_otg_ops_multi_nothing_selected), Toast.LENGTH_SHORT).show()
            return
        }

        val entries = ArrayList<DocumentFileOpHelper.ClipboardEntry>(rowsSel.size)
        for (row in rowsSel) {
            val doc = row.document ?: continue
            val mime = if (row.kind == RowKind.FOLDER) "" else try {
                doc.type.orEmpty()
            } catch (e: Exception) {
                ""
            }
            entries.add(
                DocumentFileOpHelper.ClipboardEntry(
                    document = doc,
                    uri = doc.uri,
                    name = row.displayName.ifBlank { row.title },
                    isDirectory = row.kind == RowKind.FOLDER,
                    isCut = isCut,
                    mimeType = mime
                )
            )
        }
        if (entries.isEmpty()) return

        clipboardEntries.clear()
        clipboardEntries.addAll(entries)
        exitMultiSelectMode()
        updateClipboardUi()
        val msg = if (isCut) {
            getString(R.string.l18n_otg_ops_multi_cut_done_fmt, entries.size)
        } else {
            getString(R.string.l18n_otg_ops_multi_copy_done_fmt, entries.size)
        }
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

    /**
     * Returns (0, 0) without a layout manager or a visible row.
     */
    private fun captureScrollPosition(): ScrollPosition {
        if (!::binding.isInitialized) return ScrollPosition(0, 0)
        val b = binding
        val lm = b.recyclerViewFiles.layoutManager as? LinearLayoutManager ?: return ScrollPosition(0, 0)
        val position = lm.findFirstVisibleItemPosition()
        if (position == RecyclerView.NO_POSITION) return ScrollPosition(0, 0)
        // The offset is measured from the list's top padding, so scrollToPositionWithOffset puts
        // the item back at the same pixel. The layout manager places the item's margin edge, so the
        // top margin counts too. Example: top 120, margin 5 and paddingTop 16 give offset 99.
        val top = lm.findViewByPosition(position)?.let { it.top - (it.layoutParams as RecyclerView.LayoutParams).topMargin - b.recyclerViewFiles.paddingTop } ?: 0
        return ScrollPosition(position = position, offset = top)
    }

    /**
     * A negative position is clamped to 0.
     */
    private fun restoreScrollPosition(scroll: ScrollPosition) {
        if (!::binding.isInitialized) return
        val lm = binding.recyclerViewFiles.layoutManager as? LinearLayoutManager ?: return
        lm.scrollToPositionWithOffset(scroll.position.coerceAtLeast(0), scroll.offset)
    }

    /**
     * The paste action and the clipboard bar show only when browsing with clipboard content, no
     * operation running and multi-select off.
     */
    private fun updateClipboardUi() {
        if (!::binding.isInitialized) return
        val b = binding
        val visible = browserMode && clipboardEntries.isNotEmpty() && !fileOpRunning && !multiSelectMode
        b.tvPaste.visibility = if (visible) View.VISIBLE else View.GONE
        b.clipboardBar.visibility = if (visible) View.VISIBLE else View.GONE
    }

    /**
     * Returns true only when alive, idle, browsing and a folder is open. Each true must be matched
     * by endFileOp on the main thread, which the callers do in their posted callbacks.
     */
    private fun beginFileOp(): Boolean {
        if (!isUiAlive()) return false
        if (fileOpRunning) {
            Toast.makeText(this, getString(R.string.l18n_otg_ops_busy), Toast.LENGTH_SHORT).show()
            return false
        }
        if (!browserMode || currentDir == null) {
            return false
        }
        fileOpRunning = true
        binding.progressBar.visibility = View.VISIBLE
        updateClipboardUi()
        updateMultiSelectUi()
        return true
    }

    /**
     * Clears the flag and progress, then refreshes both bars so the buttons become usable again.
     */
    private fun endFileOp() {
        fileOpRunning = false
        if (::binding.isInitialized) binding.progressBar.visibility = View.GONE
        updateClipboardUi()
        updateMultiSelectUi()
    }

    /**
     * Puts operation text in tvPath; the following reload or load result replaces it.
     */
    private fun showOpProgress(text: String) {
        if (::binding.isInitialized) binding.tvPath.text = text
    }

    /**
     * Does nothing without a current folder.
     */
    private fun reloadCurrentDirectory(preserveScroll: Boolean = true) {
        val dir = currentDir ?: return
        loadDirectory(dir, preserveScroll = preserveScroll)
    }

    private fun failResult(
        reason: DocumentFileOpHelper.FailureReason,
        detail: String? = null
    ) = DocumentFileOpHelper.OpResult.fail(reason, detail)

    /**
     * NOT_SUPPORTED and TARGET_MISSING share one text; null and unlisted reasons fall back to
     * unknown error.
     */
    private fun failureTextRes(reason: DocumentFileOpHelper.FailureReason?): Int = when (reason) {
        DocumentFileOpHelper.FailureReason.NAME_EMPTY -> R.string.l18n_otg_ops_name_empty
        DocumentFileOpHelper.FailureReason.NAME_INVALID -> R.string.l18n_otg_ops_name_invalid
        DocumentFileOpHelper.FailureReason.NAME_CONFLICT -> R.string.l18n_otg_ops_name_conflict
        DocumentFileOpHelper.FailureReason.NO_WRITE_PERMISSION -> R.string.l18n_otg_ops_no_write_permission
        DocumentFileOpHelper.FailureReason.SOURCE_MISSING -> R.string.l18n_otg_ops_source_missing
        DocumentFileOpHelper.FailureReason.NOT_SUPPORTED,
        DocumentFileOpHelper.FailureReason.TARGET_MISSING -> R.string.l18n_otg_ops_not_supported
        DocumentFileOpHelper.FailureReason.PASTE_INTO_SELF -> R.string.l18n_otg_ops_cannot_paste_into_self
        else -> R.string.l18n_unknown_error
    }

    /**
     * Example: COPY_FAILED with detail "No space left" shows that detail; NAME_CONFLICT shows its
     * own text whatever the detail is.
     */
    private fun failureText(result: DocumentFileOpHelper.OpResult): String {
        val detail = result.detail?.takeIf { it.isNotBlank() }
        // Unknown and I/O-type failures prefer the detail text carried by the result
        return when (result.reason) {
            null,
            DocumentFileOpHelper.FailureReason.UNKNOWN,
            DocumentFileOpHelper.FailureReason.COPY_FAILED,
            DocumentFileOpHelper.FailureReason.RENAME_FAILED,
            DocumentFileOpHelper.FailureReason.DELETE_FAILED ->
                detail ?: getString(R.string.l18n_unknown_error)
            else -> getString(failureTextRes(result.reason))
        }
    }

    /**
     * Order: busy toast, leave multi-select, finish from the selection page, pop one folder with
     * its saved scroll, finish at the tree root.
     */
    private fun goBack() {
        if (fileOpRunning) {
            Toast.makeText(this, getString(R.string.l18n_otg_ops_busy), Toast.LENGTH_SHORT).show()
            return
        }
        if (multiSelectMode) {
            exitMultiSelectMode()
            return
        }
        if (!browserMode) {
            finish()
            return
        }
        if (dirStack.isNotEmpty()) {
            // A missing scroll entry makes loadDirectory open the parent at the top.
            loadDirectory(dirStack.removeLast(), dirScrollStack.removeLastOrNull())
        } else {
            finish()
        }
    }

    /**
     * System back leaves multi-select, then clears the search, then calls goBack; the toolbar
     * button skips the search step.
     */
    override fun onBackPressed() {
        if (multiSelectMode) {
            exitMultiSelectMode()
            return
        }
        if (hasSearchText()) {
            clearSearch()
            return
        }
        goBack()
    }

    /**
     * Blank names get the unnamed label too, so titles and path segments never end up empty.
     */
    private fun nameSafe(file: DocumentFile): String = try {
        file.name?.takeIf { it.isNotBlank() } ?: getString(R.string.l18n_unnamed)
    } catch (e: Exception) {
        getString(R.string.l18n_unnamed)
    }

    /**
     * An error counts as not a directory.
     */
    private fun isDirectorySafe(file: DocumentFile): Boolean = try {
        file.isDirectory
    } catch (e: Exception) {
        false
    }

    /**
     * An error gives 0, which formatSize shows as unknown size.
     */
    private fun lengthSafe(file: DocumentFile): Long = try {
        file.length()
    } catch (e: Exception) {
        0L
    }

    /**
     * An error gives 0.
     */
    private fun lastModifiedSafe(file: DocumentFile): Long = try {
        file.lastModified()
    } catch (e: Exception) {
        0L
    }

    /**
     * A video MIME type wins; otherwise the extension decides. Example: "Trip.MKV" without a type
     * gives "mkv" and counts; "README" has no dot, gives "" and does not.
     */
    private fun isVideoFile(file: DocumentFile, name: String): Boolean {
        val mime = try {
            file.type
        } catch (e: Exception) {
            null
        }
        if (!mime.isNullOrBlank() && mime.startsWith("video/")) return true
        val ext = name.lowercase(Locale.US).substringAfterLast('.', "")
        return ext in VIDEO_EXTENSIONS
    }

    /**
     * Same rule with image types and IMAGE_EXTENSIONS; it is only asked after the video check
     * failed.
     */
    private fun isImageFile(file: DocumentFile, name: String): Boolean {
        val mime = try {
            file.type
        } catch (e: Exception) {
            null
        }
        if (!mime.isNullOrBlank() && mime.startsWith("image/")) return true
        val ext = name.lowercase(Locale.US).substringAfterLast('.', "")
        return ext in IMAGE_EXTENSIONS
    }

    /**
     * Both outcomes carry the path text, so the header names the folder in either case.
     */
    private sealed class LoadResult {
        abstract val pathText: String

        class Success(val rows: List<OtgRow>, override val pathText: String) : LoadResult()
        class Failure(val message: String, override val pathText: String) : LoadResult()
    }

    /**
     * Units are powers of 1024. Example: 1536 gives "1.5 KB", 3145728 gives kb 3072 and "3.0 MB";
     * there is no larger unit. Locale.US fixes the decimal point.
     */
    private fun formatSize(bytes: Long): String {
        if (bytes <= 0) return getString(R.string.l18n_unknown_size)
        val kb = bytes / 1024.0
        return if (kb < 1024) {
            String.format(Locale.US, "%.1f KB", kb)
        } else {
            String.format(Locale.US, "%.1f MB", kb / 1024.0)
        }
    }

    /**
     * Checked before touching views in posted callbacks.
     */
    private fun isUiAlive(): Boolean = !isFinishing && !isDestroyed

    /**
     * The query is trimmed, but the clear button follows the raw text. Example: "  " shows the
     * clear button while the query is empty, so every row stays visible.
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
                if (::adapter.isInitialized) applySearchFilter()
            }
        })
        binding.btnSearchClear.setOnClickListener {
            clearSearch()
            hideKeyboard()
        }
        // Search and done actions are consumed after hiding the keyboard.
        binding.etSearch.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH ||
                actionId == EditorInfo.IME_ACTION_DONE
            ) {
                hideKeyboard()
                true
            } else {
                false
            }
        }
    }

    /**
     * True for any text, including only spaces.
     */
    private fun hasSearchText(): Boolean {
        if (!::binding.isInitialized) return false
        return !binding.etSearch.text.isNullOrEmpty()
    }

    /**
     * setText fires the watcher, which refilters with an empty query.
     */
    private fun clearSearch() {
        if (!::binding.isInitialized) return
        if (!binding.etSearch.text.isNullOrEmpty()) {
            binding.etSearch.setText("")
        }
        binding.btnSearchClear.visibility = View.GONE
        hideKeyboard()
    }

    /**
     * Does nothing when no view has focus.
     */
    private fun hideKeyboard() {
        try {
            val v = currentFocus ?: return
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(v.windowToken, 0)
        } catch (e: Exception) {
        }
    }

    /**
     * Example: query "mp4" matches "clip.MP4", since the check is a case-insensitive substring
     * test on the display name or, when blank, the title.
     */
    private fun applySearchFilter() {
        // Restore the empty view that was replaced by the "no result" message.
        if (searchNoResultShown) {
            binding.tvEmpty.text = baseEmptyText
            binding.tvEmpty.visibility = if (baseEmptyVisible) View.VISIBLE else View.GONE
            searchNoResultShown = false
        }
        shownRows.clear()
        if (searchQuery.isEmpty()) {
            shownRows.addAll(rows)
        } else {
            rows.forEach { row ->
                val label = row.displayName.ifBlank { row.title }
                if (label.contains(searchQuery, ignoreCase = true)) {
                    shownRows.add(row)
                }
            }
        }
        adapter.notifyDataSetChanged()
        // The no-result message appears only when the page has rows and none match; an empty
        // folder keeps its own empty text.
        if (searchQuery.isNotEmpty() && rows.isNotEmpty() && shownRows.isEmpty()) {
            baseEmptyVisible = binding.tvEmpty.visibility == View.VISIBLE
            baseEmptyText = binding.tvEmpty.text
            binding.tvEmpty.text = getString(R.string.search_no_result)
            binding.tvEmpty.visibility = View.VISIBLE
            searchNoResultShown = true
        }
    }

    /**
     * Truncates toward zero. Example: density 2.625 makes dp(6) 15.75, giving 15.
     */
    private fun dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()

    // ── Adapter ──
    inner class OtgAdapter(
        private val list: List<OtgRow>,
        private val onClick: (OtgRow) -> Unit,
        private val onLongClick: (OtgRow) -> Unit,
    ) : RecyclerView.Adapter<OtgAdapter.OtgViewHolder>() {

        // Holds the views built in onCreateViewHolder, so binding never looks them up again.
        inner class OtgViewHolder(
            view: View,
            val icon: ImageView,
            val tvName: TextView,
            val tvInfo: TextView,
            val tvIndicator: TextView,
        ) : RecyclerView.ViewHolder(view)

        // Reads the shared shownRows list, so counts follow applySearchFilter after it notifies.
        override fun getItemCount(): Int = list.size

        // Builds each row in code. Listeners are set once per holder and read the position stored
        // in the view tag at bind time; the index check skips taps when the list shrank in the
        // meantime.
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OtgViewHolder {
            val ctx = parent.context

            val root = LinearLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                isClickable = true
                isFocusable = true
                setBackgroundResource(R.drawable.bg_card)
                setPadding(dp(16), dp(14), dp(16), dp(14))
                // The 5dp top margin is the one captureScrollPosition subtracts.
                layoutParams = RecyclerView.LayoutParams(
                    RecyclerView.LayoutParams.MATCH_PARENT,
                    RecyclerView.LayoutParams.WRAP_CONTENT,
                ).apply { setMargins(0, dp(5), 0, dp(5)) }
            }

            val icon = ImageView(ctx).apply {
                id = android.R.id.icon
                layoutParams = LinearLayout.LayoutParams(dp(60), dp(60))
                setBackgroundResource(R.drawable.bg_icon_circle)
                setImageResource(R.drawable.ic_usb)
                setPadding(dp(10), dp(10), dp(10), dp(10))
                scaleType = ImageView.ScaleType.FIT_CENTER
                imageTintList = android.content.res.ColorStateList.valueOf(
                    ctx.getColor(R.color.accent_teal)
                )
            }

            val col = LinearLayout(ctx).apply {
                orientation = LinearLayout.VERTICAL
                layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply {
                    marginStart = dp(14)
                }
            }

            val tvName = TextView(ctx).apply {
                id = android.R.id.text1
                textSize = 16f
                setTextColor(ctx.getColor(R.color.text_primary))
                setTypeface(typeface, Typeface.BOLD)
                maxLines = 1
                ellipsize = TextUtils.TruncateAt.END
            }

            val tvInfo = TextView(ctx).apply {
                id = android.R.id.text2
                textSize = 12f
                setTextColor(ctx.getColor(R.color.text_muted))
                maxLines = 1
                ellipsize = TextUtils.TruncateAt.END
                setPadding(0, dp(3), 0, 0)
            }

            col.addView(tvName)
            col.addView(tvInfo)

            val tvIndicator = TextView(ctx).apply {
                text = "›"
                textSize = 22f
                minWidth = dp(28)
                gravity = Gravity.CENTER
                setTextColor(ctx.getColor(R.color.accent_teal))
                setPadding(dp(8), 0, 0, 0)
            }

            root.addView(icon)
            root.addView(col)
            root.addView(tvIndicator)

            root.setOnClickListener {
                val pos = it.tag as? Int ?: return@setOnClickListener
                if (pos in list.indices) onClick(list[pos])
            }
            root.setOnLongClickListener {
                val pos = it.tag as? Int ?: return@setOnLongClickListener false
                if (pos in list.indices) onLongClick(list[pos])
                true
            }

            return OtgViewHolder(root, icon, tvName, tvInfo, tvIndicator)
        }

        // The position is stored in the view tag for the click listeners, and the highlight uses
        // the same selectable and key rules as selectedRows.
        override fun onBindViewHolder(holder: OtgViewHolder, position: Int) {
            val row = list[position]
            holder.itemView.tag = position
            holder.tvName.text = row.title
            holder.tvInfo.text = row.subtitle

            // 选中高亮
            val isSelected = multiSelectMode && isSelectable(row) && rowKey(row)?.let { selectedUris.contains(it) } == true
            holder.itemView.setBackgroundResource(
                if (isSelected) R.drawable.bg_chip_selected else R.drawable.bg_card
            )
            if (multiSelectMode) {
                holder.tvIndicator.text = if (isSelected) "✓" else "○"
                holder.tvIndicator.setTextColor(
                    holder.itemView.context.getColor(
                        if (isSelected) R.color.accent_teal else R.color.text_muted
                    )
                )
            } else {
                holder.tvIndicator.text = "›"
                holder.tvIndicator.setTextColor(holder.itemView.context.getColor(R.color.accent_teal))
            }
            bindRowIcon(holder, row)
        }

        // Non-media rows get a tinted static icon and a null tag. Media rows get the URI string as
        // tag, then a cached thumbnail or a placeholder while OtgMediaThumbCache loads one.
        private fun bindRowIcon(holder: OtgViewHolder, row: OtgRow) {
            val ctx = holder.itemView.context
            val isMedia = row.kind == RowKind.VIDEO || row.kind == RowKind.IMAGE
            val uri = runCatching { row.document?.uri }.getOrNull()
            if (!isMedia || uri == null) {
                holder.icon.tag = null
                holder.icon.setBackgroundResource(R.drawable.bg_icon_circle)
                holder.icon.setPadding(dp(10), dp(10), dp(10), dp(10))
                holder.icon.scaleType = ImageView.ScaleType.FIT_CENTER
                holder.icon.imageTintList = android.content.res.ColorStateList.valueOf(
                    ctx.getColor(R.color.accent_teal)
                )
                holder.icon.setImageResource(
                    when (row.kind) {
                        RowKind.VOLUME -> R.drawable.ic_usb
                        RowKind.SAVED -> R.drawable.ic_folder
                        RowKind.FOLDER -> R.drawable.ic_folder
                        RowKind.FILE -> R.drawable.ic_forward
                        else -> R.drawable.ic_folder
                    }
                )
                return
            }

            val thumbSize = dp(60)
            val thumbKey = uri.toString()
            holder.icon.tag = thumbKey
            holder.icon.setBackgroundResource(0)
            holder.icon.scaleType = ImageView.ScaleType.CENTER_CROP
            holder.icon.setPadding(0, 0, 0, 0)
            holder.icon.imageTintList = null

            val cached = OtgMediaThumbCache.cached(uri, isVideo = row.kind == RowKind.VIDEO, thumbSize)
            if (cached != null) {
                holder.icon.setImageBitmap(cached)
                return
            }

            holder.icon.setImageResource(
                if (row.kind == RowKind.VIDEO) R.drawable.ic_play else android.R.drawable.ic_menu_gallery
            )
            holder.icon.imageTintList = android.content.res.ColorStateList.valueOf(
                ctx.getColor(R.color.accent_teal)
            )
            holder.icon.setPadding(dp(14), dp(14), dp(14), dp(14))

            OtgMediaThumbCache.load(
                ctx,
                uri,
                isVideo = row.kind == RowKind.VIDEO,
                sizePx = thumbSize,
            ) { bmp ->
                // 视图已被复用到其他条目时丢弃结果
                if (holder.icon.tag != thumbKey) return@load
                // A null bitmap keeps the placeholder.
                if (bmp != null) {
                    holder.icon.setBackgroundResource(0)
                    holder.icon.scaleType = ImageView.ScaleType.CENTER_CROP
                    holder.icon.imageTintList = null
                    holder.icon.setPadding(0, 0, 0, 0)
                    holder.icon.setImageBitmap(bmp)
                }
            }
        }
    }

    // ── 数据 ──
    data class OtgRow(
        val title: String,
        val subtitle: String,
        val kind: RowKind,
        val displayName: String = "",
        val lastModifiedMs: Long = 0,
        val sizeBytes: Long = 0,
        val path: String = "",
        val document: androidx.documentfile.provider.DocumentFile? = null,
        val volume: android.os.storage.StorageVolume? = null,
    )

    /**
     * VOLUME and SAVED rows appear only on the selection page; the other kinds come from folder
     * listings.
     */
    enum class RowKind { VOLUME, SAVED, FOLDER, VIDEO, IMAGE, FILE }

    /**
     * Adapter index of the first visible row plus its pixel offset from the list's top padding.
     */
    private data class ScrollPosition(val position: Int, val offset: Int)
}
