package com.galrenia.vr.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.storage.StorageManager
import android.os.storage.StorageVolume
import android.view.View
import android.widget.Toast
import androidx.documentfile.provider.DocumentFile
import com.galrenia.vr.R
import com.galrenia.vr.databinding.ActivityOtgBinding
import com.galrenia.vr.settings.VrSettings
import com.galrenia.vr.util.SortOrder
import com.galrenia.vr.util.VideoSortMode
import java.util.concurrent.Executors

/**
 * Request codes tell the two picker results apart in onActivityResult.
 */
private const val REQ_PICK_TREE = 1001
private const val REQ_DIRECT_VOLUME = 1002

class OtgActivity : BaseActivity() {

    private lateinit var binding: ActivityOtgBinding
    private lateinit var storageManager: StorageManager

    // Auth state
    private var savedTreeUri: Uri? = null
    private var savedDisplayName: String = ""  // human-readable name of saved root folder
    private var treeUri: Uri? = null
    private var rootDir: DocumentFile? = null
    private var currentDir: DocumentFile? = null
    // Keep one real DocumentFile stack from the selected root to the current folder.
    private val dirStack = ArrayDeque<DocumentFile>()
    // Per-directory scroll position stack, parallel to dirStack.
    private val dirScrollStack = ArrayDeque<ScrollPosition>()

    private var browserMode = false
    private var multiSelectMode = false
    private var showRestoredHintOnNextLoad = false
    private var waitingSavedVolumeReturn = false
    private var currentPathText = ""
    @Volatile private var loadToken = 0
    /**
     * One worker thread, so directory loads run one at a time, in the order they were submitted.
     */
    private val executor = Executors.newSingleThreadExecutor()

    // Rows
    private val rows = mutableListOf<OtgRow>()
    private lateinit var adapter: OtgAdapter

    enum class RowKind { VOLUME, SAVED, FOLDER, VIDEO, IMAGE, FILE }

    /** Whether the volume of the saved tree appears to be currently available. */
    private fun isSavedVolumeAvailable(): Boolean {
        if (savedTreeUri == null) return false
        // A null id from savedVolumeId() counts as available, so the saved entry stays offered.
        val saved = savedVolumeId() ?: return true  // no saved UUID — assume still works
        // The primary volume is treated as always present, without checking the removable list.
        if (saved.equals("primary", ignoreCase = true)) return true
        // Compare full UUID strings, ignoring case.
        val currentUuids = detectRemovableVolumes()
            .mapNotNull { volumeUuid(it) }
        return currentUuids.any { it.equals(saved, ignoreCase = true) }
            || (!saved.contains('-') && saved.length < 8)  // short id without a dash — assume still works
    }

    private fun volumeUuid(v: StorageVolume): String? =
        try { v.uuid } catch (_: Exception) { null }

    private fun showStorageSelectState() {
        binding.etSearch.setText("")
        // Bumping the token makes any load still running finish against a stale token after the
        // browser state is reset below.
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
        // These guards let the reset run before the binding or adapter has been created.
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

        // All three must hold: a saved URI, a persisted read grant for it, and its volume
        // appearing present.
        val hasSaved = savedTreeUri != null
            && hasPersistedReadPermission(savedTreeUri!!)
            && isSavedVolumeAvailable()

        val volumes = detectRemovableVolumes()
        rows.clear()

        // --- Continue with the last authorized folder ---
        val savedName = savedDisplayName
        // A blank saved name falls back to the generic label, so the subtitle is never empty.
        val savedTitle = savedName.takeIf { it.isNotBlank() }
            ?: getString(R.string.l18n_last_chosen_folder)
        if (hasSaved) {
            val continueTitle = getString(R.string.l18n_otg_continue_last)
            val continueSubtitle = getString(R.string.l18n_otg_continue_subtitle_fmt, savedTitle)
            rows.add(OtgRow(
                title = continueTitle,
                subtitle = continueSubtitle,
                kind = RowKind.SAVED,
                path = savedName
            ))
        }

        // --- Removable volumes as entry points ---
        for (v in volumes) {
            rows.add(buildVolumeRow(v, hasSaved))
        }
        binding.actionsBar.visibility = View.VISIBLE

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
        applySearchFilter()
    }

    @Suppress("DEPRECATION")
    private fun detectRemovableVolumes(): List<StorageVolume> {
        // Mounted removable volumes only; volumes that fail to report are skipped.
        return try {
            // A volume that throws is left out, and a failure of the whole query gives an empty
            // list. Either way the page shows the no-storage state rather than crashing.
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

    private fun isVolumeMounted(v: StorageVolume): Boolean {
        return try {
            val state = v.state
            // These strings match the Environment.MEDIA_* values. Any other state, such as
            // "mounted_ro" or "checking", counts as mounted.
            state != "unmounted" && state != "removed"
                && state != "bad_removal" && state != "unmountable"
        } catch (_: Exception) {
            // If we can't determine state, assume mounted.
            true
        }
    }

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

    private fun onVolumeClick(v: StorageVolume) {
        // If already authorized and saved, just navigate.
        if (savedTreeUri != null && hasPersistedReadPermission(savedTreeUri!!) && isSavedVolumeAvailable()) {
            enterTree(savedTreeUri!!)
            return
        }
        // Otherwise try the volume's own access intent, falling back to the tree picker.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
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
            // A null exception message is formatted as an empty string.
            Toast.makeText(this, getString(R.string.l18n_otg_picker_failed_fmt, e.message ?: ""), Toast.LENGTH_SHORT).show()
        }
    }

    @Suppress("DEPRECATION", "OVERRIDE_DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQ_DIRECT_VOLUME) {
            // A cancelled result or one with no data falls back to the tree picker after a toast,
            // so the user still gets a way in.
            val uri = if (resultCode == Activity.RESULT_OK) data?.data else null
            if (uri == null) {
                Toast.makeText(this, getString(R.string.l18n_otg_direct_auth_failed), Toast.LENGTH_LONG).show()
                launchOpenDocumentTree()
                return
            }
            enterTree(uri)
            return
        }
        // Any other request code is ignored once super has handled it.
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
        // Both stacks are cleared together. They are parallel, so entry i of dirScrollStack
        // belongs to entry i of dirStack.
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
        val displayName = rootName?.takeIf { it.isNotBlank() }
            ?: getString(R.string.l18n_last_chosen_folder)
        saveAuthorization(uri, displayName)

        loadDirectory(root)
    }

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

    private fun loadDirectory(
        dir: DocumentFile,
        restoreScroll: ScrollPosition? = null,
        preserveScroll: Boolean = false
    ) {
        // The saved volume is no longer available: go back to the storage selection page.
        if (savedTreeUri != null && !isSavedVolumeAvailable()) {
            waitingSavedVolumeReturn = hasPersistedReadPermission(savedTreeUri!!)
            showStorageSelectState()
            return
        }
        // Resolve scroll target BEFORE we clear the list:
        //   1. explicit `restoreScroll` always wins
        //   2. else if caller asked for preserve, snapshot the current scroll
        //   3. else null -> no scroll restore
        val pendingScroll = restoreScroll ?: if (preserveScroll) captureScrollPosition() else null
        // Pre-increment: the new value is both stored and handed to this load. Any token captured
        // before now no longer matches.
        val token = ++loadToken
        currentDir = dir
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

        // Settings are read here on the main thread and passed to the worker as values.
        val sortMode = VideoSortMode.fromKey(VrSettings.getSortMode(this))
        val sortOrder = SortOrder.fromKey(VrSettings.getSortOrder(this))
        val vrFirst = VrSettings.isVrFirstEnabled(this)
        executor.execute { loadDirectoryTask(dir, sortMode, vrFirst, sortOrder, documentChain, token, pendingScroll) }
    }

    /**
     * Kept as strings in insertion order. Adding a URI that is already selected has no effect.
     */
    private val selectedUris = linkedSetOf<String>()
}
