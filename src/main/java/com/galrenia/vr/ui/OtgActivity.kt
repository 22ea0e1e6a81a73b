package com.galrenia.vr.ui

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.usb.UsbManager
import android.net.Uri
import android.os.Bundle
import android.os.storage.StorageManager
import android.provider.DocumentsContract
import android.provider.Settings
import android.view.View
import android.widget.Toast
import androidx.documentfile.provider.DocumentFile
import androidx.recyclerview.widget.LinearLayoutManager
import com.galrenia.vr.R
import com.galrenia.vr.databinding.ActivityOtgBinding
import com.galrenia.vr.util.DocumentFileOpHelper
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class OtgActivity : BaseActivity() {

    private lateinit var adapter: OtgAdapter
    private var baseEmptyVisible = false
    private lateinit var binding: ActivityOtgBinding
    private var browserMode = false
    private var currentDir: DocumentFile? = null
    private var fileOpRunning = false
    private var multiSelectMode = false
    private var otgPromptShown = false
    private var rootDir: DocumentFile? = null
    private var savedTreeUri: Uri? = null
    private var searchNoResultShown = false
    private var showRestoredHintOnNextLoad = false
    private lateinit var storageManager: StorageManager
    private var treeUri: Uri? = null
    private var waitingSavedVolumeReturn = false
    @Volatile private var loadToken = 0

    private val rows = mutableListOf<OtgRow>()
    private val shownRows = mutableListOf<OtgRow>()
    private val dirStack = ArrayDeque<DocumentFile>()
    private val clipboardEntries = ArrayList<DocumentFileOpHelper.ClipboardEntry>()
    private val selectedUris = LinkedHashSet<String>()
    private var currentPathText = ""
    private val dirScrollStack = ArrayDeque<ScrollPosition>()

    private val executor: ExecutorService = Executors.newSingleThreadExecutor()

    private val prefs by lazy { getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE) }

    private var savedDisplayName = ""
    private var searchQuery = ""
    private var baseEmptyText: CharSequence = ""

    companion object {
        private const val REQUEST_OPEN_DOCUMENT_TREE = 1001
        private const val REQUEST_VOLUME_ACCESS = 1002
        private const val PREFS_NAME = "otg_prefs"
        private const val KEY_LAST_TREE_URI = "last_tree_uri"
        private const val KEY_LAST_DISPLAY_NAME = "last_display_name"
        private val VIDEO_EXTENSIONS = setOf("mp4", "mkv", "avi", "mov", "ts", "3gp", "webm", "flv", "m4v")
        private val IMAGE_EXTENSIONS = setOf("jpg", "jpeg", "jpe", "jfif", "png", "webp", "gif", "bmp", "heic", "heif", "avif", "tif", "tiff")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityOtgBinding.inflate(layoutInflater)
        setContentView(binding.root)

        storageManager = getSystemService(StorageManager::class.java)

        // 等 View 附着后再做 OTG 检测
        binding.root.post { checkOtgAvailability() }

        adapter = OtgAdapter(shownRows, ::onRowClick, ::onRowLongClick)
        binding.recyclerViewFiles.layoutManager = LinearLayoutManager(this)
        binding.recyclerViewFiles.adapter = adapter
        initSearch()

        binding.btnBack.setOnClickListener { goBack() }
        binding.tvReselect.setOnClickListener {
            if (fileOpRunning) {
                Toast.makeText(this, getString(R.string.l18n_otg_ops_busy), Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // Clearing the flag stops onResume from restoring the saved tree over the user's new
            // choice.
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
            // Multi-select actions are ignored without a toast while an operation runs.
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
        binding.btnRefresh.setOnClickListener {
            showStorageSelectState()
        }
        binding.tvSort.setOnClickListener { showSortDialog() }

        loadSavedAuthorization()
        // Set before restoreLastTree so that, if the volume is not mounted yet but the grant still
        // persists, the next onResume restores the tree once it appears.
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
        val hasHostFeature = packageManager.hasSystemFeature(PackageManager.FEATURE_USB_HOST)
        // Without USB host support no setting can help, so that dialog has no settings button.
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
            val global = Settings.Global.getInt(contentResolver, "usb_mass_storage_enabled", 1)
            runCatching {
                Settings.Secure.getInt(contentResolver, "usb_mass_storage_enabled", global)
            }.getOrDefault(global)
        }.getOrDefault(1) != 0
        val usbDevices = runCatching {
            // A null UsbManager gives null here, which the == true check counts as no device.
            getSystemService(UsbManager::class.java)?.deviceList?.isNotEmpty()
        }.getOrNull() == true
        val mountedVolumes = detectRemovableVolumes().isNotEmpty()
        // Prompt when the setting is off, or when a USB device is attached but no removable volume
        // is mounted. With no USB device at all, no dialog is shown.
        if (!massStorageOn || (usbDevices && !mountedVolumes)) {
            otgPromptShown = true
            showOtgGuideDialog(
                title = getString(R.string.otg_check_disabled_title),
                message = getString(R.string.otg_check_disabled_message),
                showSettings = true
            )
        }
    }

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
        // Ordered from most specific to the generic settings screen. The last entry is a fallback
        // when vendors lack the USB screens.
        val candidates = listOf(
            Intent("android.settings.USB_SETTINGS"),
            Intent("android.settings.OTG_SETTINGS"),
            Intent("com.android.settings.USBFUNCTION_SETTINGS"),
            Intent("android.settings.SETTINGS")
        )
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

    override fun onResume() {
        super.onResume()
        if (!::binding.isInitialized) return
        // While browsing, a volume that went away drops back to the selection screen. The wait
        // flag is re-armed only if the read grant still persists.
        if (browserMode) {
            if (!isSavedVolumeAvailable()) {
                waitingSavedVolumeReturn = savedTreeUri != null && hasPersistedReadPermission(savedTreeUri!!)
                showStorageSelectState()
            }
            return
        }
        // Restores only when the flag was armed earlier and both the grant and the mounted volume
        // are present again. Otherwise the selection screen is shown.
        if (waitingSavedVolumeReturn && canRestoreSavedTree()) {
            waitingSavedVolumeReturn = false
            restoreLastTree()
        } else {
            showStorageSelectState()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Interrupts any running task and drops queued ones. The executor cannot be reused
        // afterwards.
        executor.shutdownNow()
    }

    // ==================== 授权持久化 ====================

    private fun loadSavedAuthorization() {
        // A blank or unparsable stored value counts as no saved tree.
        savedTreeUri = runCatching {
            prefs.getString(KEY_LAST_TREE_URI, null)?.takeIf { it.isNotBlank() }?.let { Uri.parse(it) }
        }.getOrNull()
        savedDisplayName = runCatching {
            prefs.getString(KEY_LAST_DISPLAY_NAME, "").orEmpty()
        }.getOrDefault("")
    }

    private fun saveAuthorization(uri: Uri, displayName: String) {
        savedTreeUri = uri
        savedDisplayName = displayName
        // apply() writes in the background. The in-memory fields above are already updated even if
        // the write fails.
        runCatching {
            prefs.edit()
                .putString(KEY_LAST_TREE_URI, uri.toString())
                .putString(KEY_LAST_DISPLAY_NAME, displayName)
                .apply()
        }
    }

    private fun hasPersistedReadPermission(uri: Uri): Boolean {
        return runCatching {
            contentResolver.persistedUriPermissions.any {
                // Needs an exact URI match with read access. Grants for a parent or child URI do
                // not count.
                it.uri == uri && it.isReadPermission
            }
        }.getOrDefault(false)
    }

    /**
     * 只有授权仍然存在且对应卷当前已挂载才会恢复，失败时返回 false。
     */
    private fun restoreLastTree(): Boolean {
        val uri = savedTreeUri ?: return false
        // Checked before fromTreeUri so an unmounted volume or a revoked grant never becomes the
        // browsing root.
        if (!canRestoreSavedTree()) {
            return false
        }
        val restoredRoot = runCatching { DocumentFile.fromTreeUri(this, uri) }.getOrNull()
        // A root that cannot be read as a directory fails the restore, leaving all browsing state
        // untouched.
        if (restoredRoot == null || !isDirectorySafe(restoredRoot)) {
            return false
        }

        treeUri = uri
        rootDir = restoredRoot
        currentDir = restoredRoot
        // Navigation restarts at the root, so both stacks are cleared together to stay paired.
        dirStack.clear()
        dirScrollStack.clear()
        browserMode = true
        waitingSavedVolumeReturn = false
        binding.tvReselect.visibility = View.VISIBLE
        // Keeps the stored name when present. Otherwise the root's own name is used.
        if (savedDisplayName.isBlank()) {
            savedDisplayName = nameSafe(restoredRoot)
        }
        // Set before loadDirectory so the load that follows sees it.
        showRestoredHintOnNextLoad = true
        updateClipboardUi()
        loadDirectory(restoredRoot)
        return true
    }

    private fun canRestoreSavedTree(): Boolean {
        val uri = savedTreeUri ?: return false
        return hasPersistedReadPermission(uri) && isSavedVolumeAvailable()
    }

    /** 已保存目录树所在卷的 ID（文档 ID 中冒号前的部分），取不到时为 null。 */
    private fun savedVolumeId(): String? {
        val uri = savedTreeUri ?: return null
        return runCatching {
            // For example, tree document ID "primary:DCIM" gives "primary". An ID with no colon
            // gives "" and so null.
            DocumentsContract.getTreeDocumentId(uri).substringBefore(':', "").takeIf { it.isNotBlank() }
        }.getOrNull()
    }

}
