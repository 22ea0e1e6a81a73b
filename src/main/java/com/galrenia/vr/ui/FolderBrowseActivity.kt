/*
 * Browses device storage as a list that starts at the external storage root and shows folders,
 * videos (matched by extension) and images (as FileOpHelper judges them), falling back to every
 * entry when a folder has none of those. A directory is read on a worker thread into `items`,
 * which `sortItems` orders in place, and `applySearchFilter` then copies matches into
 * `shownItems`, the list the adapter reads directly. Single-file and batch operations share the
 * `fileOpRunning` guard and run on a worker thread behind a modal progress dialog, with their
 * results delivered back on the UI thread. The single and multi clipboards are kept mutually
 * exclusive, and selection mode swaps the paste bar for the selection bar. `onCreate` must create
 * the adapter before any directory load finishes, because the load callback filters into it.
 */
package com.galrenia.vr.ui

import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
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
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galrenia.vr.R
import com.galrenia.vr.databinding.ActivityFolderBrowseBinding
import com.galrenia.vr.playback.PlayItem
import com.galrenia.vr.playback.PlaybackQueue
import com.galrenia.vr.settings.VrSettings
import com.galrenia.vr.util.FileDetailsDialog
import com.galrenia.vr.util.FileOpError
import com.galrenia.vr.util.FileOpHelper
import com.galrenia.vr.util.FileOpResult
import com.galrenia.vr.util.MediaThumbCache
import com.galrenia.vr.util.NameValidation
import com.galrenia.vr.util.QuotaGate
import com.galrenia.vr.util.SortDialog
import com.galrenia.vr.util.SortOrder
import com.galrenia.vr.util.StorageAccess
import com.galrenia.vr.util.TifVipGate
import com.galrenia.vr.util.TiffThumbCache
import com.galrenia.vr.util.VideoSort
import com.galrenia.vr.util.VideoSortMode
import java.io.File

class FolderBrowseActivity : BaseActivity() {

    /**
     * Assigned first thing in onCreate; hasSearchText and clearSearch check isInitialized so a
     * back press or search call before that point does nothing.
     */
    private lateinit var binding: ActivityFolderBrowseBinding

    /**
     * Full sorted listing of currentDir; it is rebuilt by each loadDir and re-sorted by
     * applySortAndRefresh.
     */
    private val items = mutableListOf<File>()
    /**
     * Filtered view of items that the adapter holds by reference, so it is always refilled in
     * place with clear/addAll followed by notifyDataSetChanged and never reassigned.
     */
    private val shownItems = mutableListOf<File>()

    /**
     * Null until storage access allows the first load; loadDir sets it before its background
     * listing starts, so a late result can tell that the user has already moved to another folder.
     */
    internal var currentDir: File? = null
    /**
     * Set by setClipboard, which clears multiClipboard; batchCopySelected does the reverse, so at
     * most one of the two is non-null at a time.
     */
    internal var fileClipboard: FileOpHelper.Clipboard? = null
    internal var multiClipboard: FileOpHelper.MultiClipboard? = null
    /**
     * Set on the UI thread before an operation's worker thread starts and cleared on the UI thread
     * when the result arrives; rename, new-folder and delete check it before opening their dialogs
     * so the user is not asked for input that would be refused.
     */
    private var fileOpRunning = false
    /**
     * Raised when the all-files dialog is shown; onResume reloads from the storage root once it
     * sees the flag together with granted access.
     */
    private var awaitingStoragePermission = false

    /**
     * Built once on first use and shared as the placeholder drawable for every image row in
     * bindIcon.
     */
    private val imageIcon by lazy { FileOpHelper.createImageIcon(this, dp(24)) }

    /**
     * Directory path mapped to (first visible adapter position, pixel offset of that row's top
     * below the list's top padding); a row at position 12 scrolled 40px under an 8px padding is
     * stored as (12, -48).
     */
    private val dirScrollPositions = HashMap<String, Pair<Int, Int>>()

    private lateinit var adapter: FileAdapter
    private var searchQuery: String = ""
    private var selectionMode = false
    /**
     * Insertion-ordered, so batch copy and delete receive files in the order the user picked them.
     */
    private val selectedFiles = linkedSetOf<File>()
    /**
     * While the "no result" text is shown, these three fields keep the empty label's earlier text
     * and visibility so applySearchFilter can put them back on the next query.
     */
    private var searchNoResultShown = false
    private var baseEmptyVisible = false
    private var baseEmptyText: CharSequence = ""

    /**
     * Order matters: binding must exist before initViews, and initViews must create the adapter
     * before ensureStorageAccessThenLoad, because the load callback calls applySearchFilter on it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityFolderBrowseBinding.inflate(layoutInflater)
        setContentView(binding.root)

        MediaThumbCache.init(this)
        initViews()
        ensureStorageAccessThenLoad()
    }

    /**
     * There are three outcomes. With access already granted, it loads the storage root at once. On
     * Android 11 (R) and later without access, it only shows the all-files dialog and loads
     * nothing, leaving onResume to load after the user returns from settings. On older versions,
     * it loads the root without asking through StorageAccess.
     */
    private fun ensureStorageAccessThenLoad() {
        if (StorageAccess.hasAccess(this)) {
            currentDir = Environment.getExternalStorageDirectory()
            loadDir(currentDir!!)
            return
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            awaitingStoragePermission = true
            StorageAccess.showAllFilesDialog(
                this,
                onGrant = { StorageAccess.openAllFilesSettings(this) },
                onDeny = {
                    awaitingStoragePermission = false
                    Toast.makeText(this, getString(R.string.lops_storage_denied), Toast.LENGTH_LONG).show()
                }
            )
        } else {
            currentDir = Environment.getExternalStorageDirectory()
            loadDir(currentDir!!)
        }
    }

    /**
     * The scroll restore is posted, so it applies after layout; the permission branch covers the
     * return from the all-files settings screen opened by ensureStorageAccessThenLoad or a file
     * operation.
     */
    override fun onResume() {
        super.onResume()
        currentDir?.path?.let { restoreDirScroll(it) }
        if (awaitingStoragePermission && StorageAccess.hasAccess(this)) {
            awaitingStoragePermission = false
            currentDir = Environment.getExternalStorageDirectory()
            loadDir(currentDir!!)
        }
    }

    /**
     * Saved before leaving for the player or preview screen, so onResume can return the list to
     * the same row.
     */
    override fun onPause() {
        saveCurrentDirScroll(currentDir?.path)
        super.onPause()
    }

    private fun initViews() {
        // Goes up one level unless already at the storage root or at a directory with no parent,
        // where it closes the screen; unlike onBackPressed, it does not first leave selection mode
        // or clear the search.
        binding.btnBack.setOnClickListener {
            val parent = currentDir?.parentFile
            if (parent != null && currentDir?.path != Environment.getExternalStorageDirectory().path) {
                loadDir(parent)
            } else {
                finish()
            }
        }
        binding.btnSort.setOnClickListener { showSortDialog() }

        // The lambdas read selectionMode and selectedFiles live, so selection changes only need
        // notifyDataSetChanged and never a new adapter.
        adapter = FileAdapter(
            shownItems,
            onClick = { file ->
                if (selectionMode) {
                    toggleSelection(file)
                } else {
                    handleItemClick(file)
                }
            },
            onLongClick = { file ->
                if (selectionMode) {
                    toggleSelection(file)
                } else {
                    showFileMenu(file)
                }
            },
            isMultiSelect = { selectionMode },
            isSelected = { selectedFiles.contains(it) },
        )
        binding.recyclerFiles.layoutManager = LinearLayoutManager(this)
        binding.recyclerFiles.adapter = adapter

        initSearch()

        // Both bars start hidden; from then on updateActionBar alone decides their visibility.
        binding.actionBar.visibility = View.GONE
        binding.btnBarPaste.setOnClickListener { pasteFromActionBar() }
        binding.btnBarNewFolder.setOnClickListener { showNewFolderDialog() }
        binding.btnBarCancel.setOnClickListener { cancelClipboard() }

        binding.multiSelectBar.visibility = View.GONE
        binding.btnSelAll.setOnClickListener { selectAllShown() }
        binding.btnSelCopy.setOnClickListener { batchCopySelected(cut = false) }
        binding.btnSelCut.setOnClickListener { batchCopySelected(cut = true) }
        binding.btnSelDelete.setOnClickListener { batchDeleteSelected() }
        binding.btnSelCancel.setOnClickListener { exitSelectionMode() }
    }

    /**
     * The paste bar is hidden during selection mode and the selection bar is shown only then, so
     * the two bars are never visible together.
     */
    internal fun updateActionBar() {
        val hasSingle = fileClipboard != null
        val hasMulti = multiClipboard != null
        val hasClipboard = hasSingle || hasMulti
        binding.actionBar.visibility = if (hasClipboard && !selectionMode) View.VISIBLE else View.GONE

        binding.multiSelectBar.visibility = if (selectionMode) View.VISIBLE else View.GONE
        if (selectionMode) {
            binding.tvSelectionInfo.text = getString(R.string.lops_selected_count_fmt, selectedFiles.size)
        }
    }

    /**
     * The single-file clipboard wins, because the Unit returned by the first let is non-null and
     * skips the elvis; the multi clipboard is pasted only when fileClipboard is null. Both paste
     * into currentDir.
     */
    private fun pasteFromActionBar() {
        fileClipboard?.let { pasteFromClipboard(it.file, currentDir) }
            ?: multiClipboard?.let { pasteMultiTo(currentDir) }
    }

    private fun cancelClipboard() {
        fileClipboard = null
        multiClipboard = null
        updateActionBar()
        Toast.makeText(this, getString(R.string.lops_clipboard_cleared), Toast.LENGTH_SHORT).show()
    }

    /**
     * Reached from the long-press menu; it has the same effect as the paste bar's cancel button.
     */
    private fun clearClipboards() {
        fileClipboard = null
        multiClipboard = null
        updateActionBar()
        Toast.makeText(this, getString(R.string.lops_clipboard_cleared), Toast.LENGTH_SHORT).show()
    }

    /**
     * The positive button gets its listener after show so that an invalid name keeps the dialog
     * open with a toast. The name is validated against an empty old name, and UNCHANGED reuses the
     * empty-name message. The target folder is captured when the dialog opens.
     */
    private fun showNewFolderDialog() {
        if (fileOpRunning) {
            toastBusy()
            return
        }
        val target = currentDir
        if (target == null || !target.isDirectory) {
            toast(getString(R.string.lops_paste_no_target))
            return
        }
        val input = EditText(this).apply {
            hint = getString(R.string.lops_new_folder_hint)
            isSingleLine = true
            setPadding(dp(20), dp(8), dp(20), dp(8))
        }
        val dialog = AlertDialog.Builder(this)
            .setTitle(R.string.lops_new_folder_title)
            .setView(input)
            .setPositiveButton(R.string.lops_new_folder, null)
            .setNegativeButton(R.string.common_cancel, null)
            .create()
        // getButton returns the button only once the dialog is shown, so the override has to be
        // installed here.
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val text = input.text.trim().toString()
                when (FileOpHelper.validateNewName(text, "")) {
                    NameValidation.EMPTY -> toast(getString(R.string.lops_name_empty))
                    NameValidation.ILLEGAL -> toast(getString(R.string.lops_name_illegal))
                    NameValidation.UNCHANGED -> toast(getString(R.string.lops_name_empty))
                    NameValidation.OK -> {
                        dialog.dismiss()
                        runFileOp(CreateDirectoryTask(target, text), FolderCreatedResultHandler(this, target))
                    }
                }
            }
        }
        dialog.show()
        input.requestFocus()
    }

    /**
     * Directories are checked first. An entry deleted since the listing gets the "source missing"
     * toast. For images, TifVipGate.interceptIfNeeded can stop the preview by returning true.
     * Anything neither image nor video is reported as unsupported.
     */
    private fun handleItemClick(file: File) {
        hideKeyboard()
        if (FileOpHelper.safeIsDirectory(file)) {
            loadDir(file)
        } else if (!file.exists()) {
            Toast.makeText(this, getString(R.string.lops_source_missing), Toast.LENGTH_SHORT).show()
        } else if (FileOpHelper.isImageFile(file)) {
            if (TifVipGate.interceptIfNeeded(this, file.name)) return
            openImagePreview(file)
        } else if (isVideoFile(file)) {
            playVideo(file)
        } else {
            Toast.makeText(this, getString(R.string.lops_file_not_supported), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * The gallery is the shown images in display order, minus TIFF names unless isVip is true, so
     * startIndex refers to the same list that is sent. For example, shown [a.jpg, dir, b.tif,
     * c.png] with no VIP gives [a.jpg, c.png], and tapping c.png gives index 1. A clicked file
     * that was filtered out returns without opening anything.
     */
    private fun openImagePreview(clicked: File) {
        val imageFiles = shownItems.filter { FileOpHelper.isImageFile(it) }.filter {
            TifVipGate.isVip(this) || !TifVipGate.isTiffName(it.name)
        }
        val startIndex = imageFiles.indexOf(clicked)
        if (startIndex < 0) return
        // URIs and titles are parallel lists, so entry i of each describes the same file.
        val uris = ArrayList<String>(imageFiles.size)
        val titles = ArrayList<String>(imageFiles.size)
        for (file in imageFiles) {
            uris.add(Uri.fromFile(file).toString())
            titles.add(file.name)
        }
        val intent = Intent(this, ImagePreviewActivity::class.java).apply {
            putStringArrayListExtra("extra_image_uris", uris)
            putStringArrayListExtra("extra_image_titles", titles)
            putExtra("extra_start_index", startIndex)
        }
        startActivity(intent)
    }

    /**
     * The playlist is built from the shown videos in display order, with the tapped one as the
     * start index. If the file is not among them (idx is -1), PlaybackQueue is left unchanged and
     * only the single URI goes in the intent. The launch goes through
     * QuotaGate.startPlayerOrPrompt rather than startActivity.
     */
    private fun playVideo(file: File) {
        val videoFiles = shownItems.filter { isVideoFile(it) }
        val idx = videoFiles.indexOf(file)
        if (idx >= 0) {
            val playlist = videoFiles.map { PlayItem(Uri.fromFile(it).toString(), it.name) }
            PlaybackQueue.setPlaylist(playlist, idx)
        }
        val playIntent = Intent(this, PlayerActivity::class.java).apply {
            putExtra("video_uri", Uri.fromFile(file).toString())
        }
        QuotaGate.startPlayerOrPrompt(this, playIntent)
    }

    /**
     * Metadata and image bounds are read on a worker thread. inJustDecodeBounds makes decodeFile
     * fill only outWidth and outHeight without allocating pixels. The resolution row is added only
     * when both values are positive, and decode exceptions are swallowed so the other rows still
     * show. The dialog is skipped if the activity is finishing or destroyed by the time the data
     * is ready.
     */
    private fun showFileDetails(file: File) {
        Thread {
            val isDir = FileOpHelper.safeIsDirectory(file)
            val rows = mutableListOf<Pair<String, String>>()
            rows.add(getString(R.string.details_name) to file.name)
            rows.add(getString(R.string.details_path) to file.absolutePath)
            rows.add(
                getString(R.string.details_type) to
                    FileDetailsDialog.typeLabel(file.name, isDir, null)
            )
            rows.add(
                getString(R.string.details_size) to
                    if (isDir) getString(R.string.details_folder)
                    else FileDetailsDialog.formatSize(file.length())
            )
            rows.add(getString(R.string.details_modified) to FileDetailsDialog.formatTime(file.lastModified()))
            if (!isDir && FileOpHelper.isImageFile(file)) {
                try {
                    val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                    BitmapFactory.decodeFile(file.absolutePath, opts)
                    if (opts.outWidth > 0 && opts.outHeight > 0) {
                        rows.add(
                            getString(R.string.details_resolution) to
                                "${opts.outWidth} × ${opts.outHeight}",
                        )
                    }
                } catch (_: Exception) { }
            }
            runOnUiThread {
                if (isFinishing || isDestroyed) return@runOnUiThread
                FileDetailsDialog.show(this, getString(R.string.details_title), rows)
            }
        }.start()
    }

    /**
     * labels and actions are parallel lists, so the index setItems reports picks the matching
     * action, and getOrNull ignores an index with no action. Paste and clear-clipboard appear only
     * while some clipboard is held.
     */
    private fun showFileMenu(file: File) {
        val labels = mutableListOf<String>()
        val actions = mutableListOf<() -> Unit>()
        labels += getString(R.string.lops_multi_select)
        actions += { enterSelectionMode(file) }
        labels += getString(R.string.details_menu)
        actions += { showFileDetails(file) }
        labels += getString(R.string.lops_rename)
        actions += { showRenameDialog(file) }
        labels += getString(R.string.lops_copy)
        actions += { setClipboard(file, move = false) }
        labels += getString(R.string.lops_cut)
        actions += { setClipboard(file, move = true) }
        labels += getString(R.string.lops_delete)
        actions += { confirmDelete(file) }
        val single = fileClipboard
        val multi = multiClipboard
        if (single != null || multi != null) {
            labels += getString(R.string.lops_paste)
            actions += PasteFromMenuAction(single, this)
            labels += getString(R.string.lops_clear_clipboard)
            actions += { clearClipboards() }
        }
        AlertDialog.Builder(this)
            .setTitle(file.name)
            .setItems(labels.toTypedArray()) { _, which -> actions.getOrNull(which)?.invoke() }
            .setNegativeButton(R.string.common_cancel, null)
            .show()
    }

    /**
     * The field is prefilled with the current name with the cursor at its end. Validating against
     * file.name lets an unchanged name get its own message instead of starting a rename.
     */
    private fun showRenameDialog(file: File) {
        if (fileOpRunning) {
            toastBusy()
            return
        }
        val input = EditText(this).apply {
            setText(file.name)
            setSelection(text.length)
            hint = getString(R.string.lops_rename_hint)
            isSingleLine = true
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
                val text = input.text.trim().toString()
                when (FileOpHelper.validateNewName(text, file.name)) {
                    NameValidation.EMPTY -> toast(getString(R.string.lops_name_empty))
                    NameValidation.ILLEGAL -> toast(getString(R.string.lops_name_illegal))
                    NameValidation.UNCHANGED -> toast(getString(R.string.lops_name_unchanged))
                    NameValidation.OK -> {
                        dialog.dismiss()
                        runFileOp(RenameTask(file, text), RenameResultHandler(this, text, file))
                    }
                }
            }
        }
        dialog.show()
        input.requestFocus()
    }

    /**
     * Only the busy state at menu time is checked here; runFileOp checks again when the user
     * confirms.
     */
    private fun confirmDelete(file: File) {
        if (fileOpRunning) {
            toastBusy()
            return
        }
        // The folder and file wordings differ only in the confirmation text; both run the same
        // DeleteTask.
        val message = if (file.isDirectory) {
            getString(R.string.lops_confirm_delete_folder_fmt, file.name)
        } else {
            getString(R.string.lops_confirm_delete_file_fmt, file.name)
        }
        AlertDialog.Builder(this)
            .setTitle(R.string.lops_delete_title)
            .setMessage(message)
            .setPositiveButton(R.string.lops_delete) { _, _ ->
                runFileOp(DeleteTask(file), DeleteResultHandler(this, file))
            }
            .setNegativeButton(R.string.common_cancel, null)
            .show()
    }

    /**
     * The move flag stored in the Clipboard separates cut from copy for the later paste.
     */
    private fun setClipboard(file: File, move: Boolean) {
        multiClipboard = null
        fileClipboard = FileOpHelper.Clipboard(file, move)
        val hint = if (move) getString(R.string.lops_cut_fmt, file.name) else getString(R.string.lops_copied_fmt, file.name)
        Toast.makeText(this, hint, Toast.LENGTH_SHORT).show()
        updateActionBar()
    }

    /**
     * The folder check comes first, and then the method returns silently if the single clipboard
     * has been cleared in the meantime; the held Clipboard is passed along with its move flag.
     */
    internal fun pasteFromClipboard(source: File, target: File?) {
        if (target == null || !target.isDirectory) {
            toast(getString(R.string.lops_paste_no_target))
            return
        }
        val clipboard = fileClipboard ?: return
        runFileOp(PasteTask(source, target, clipboard), PasteResultHandler(source, this))
    }

    /**
     * Runs one file operation at a time. Without storage access it shows the all-files dialog and
     * returns, so the operation is dropped, not queued, and must be started again. Otherwise it
     * sets the busy flag, shows a non-cancelable progress dialog and runs the operation on a new
     * thread. Any exception becomes an IO_ERROR result, and the flag is cleared, the dialog
     * dismissed and onResult called on the UI thread.
     */
    internal fun runFileOp(operation: () -> FileOpResult, onResult: (FileOpResult) -> Unit) {
        if (!StorageAccess.hasAccess(this)) {
            awaitingStoragePermission = true
            StorageAccess.showAllFilesDialog(
                this,
                onGrant = { StorageAccess.openAllFilesSettings(this) },
                onDeny = {
                    awaitingStoragePermission = false
                    Toast.makeText(this, getString(R.string.lops_storage_denied), Toast.LENGTH_LONG).show()
                }
            )
            return
        }
        if (fileOpRunning) {
            toastBusy()
            return
        }
        fileOpRunning = true
        val dialog = AlertDialog.Builder(this)
            .setMessage(R.string.lops_processing)
            .setCancelable(false)
            .show()
        Thread {
            val result = try {
                operation()
            } catch (_: Exception) {
                FileOpResult(false, FileOpError.IO_ERROR)
            }
            runOnUiThread {
                if (isFinishing || isDestroyed) return@runOnUiThread
                fileOpRunning = false
                // Dismiss is wrapped because the dialog's window may already be gone; failing
                // there must not skip onResult.
                try {
                    dialog.dismiss()
                } catch (_: Exception) {
                }
                onResult(result)
            }
        }.start()
    }

    private fun toast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    private fun toastBusy() {
        Toast.makeText(this, getString(R.string.lops_op_running), Toast.LENGTH_SHORT).show()
    }

    /**
     * Known error codes get specific messages, and IO_ERROR or any other code uses the caller's
     * resource, which defaults to the generic failure text. For CUT_DELETE_FAILED the name comes
     * from result.target when set, otherwise from the source file.
     */
    internal fun toastFileOpError(result: FileOpResult, file: File, ioErrorMessageRes: Int = R.string.lops_operation_failed) {
        val message = when (result.error) {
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
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    /**
     * Enters selection mode with the long-pressed file already selected; every row is rebound
     * because the arrow glyph changes on all rows, not just the selected one.
     */
    private fun enterSelectionMode(file: File) {
        selectionMode = true
        selectedFiles.clear()
        selectedFiles.add(file)
        adapter.notifyDataSetChanged()
        updateActionBar()
    }

    /**
     * When selection mode is already off with nothing selected, it only syncs the bars and skips a
     * full rebind.
     */
    internal fun exitSelectionMode() {
        if (!selectionMode && selectedFiles.isEmpty()) {
            updateActionBar()
            return
        }
        selectionMode = false
        selectedFiles.clear()
        adapter.notifyDataSetChanged()
        updateActionBar()
    }

    /**
     * Set.add returns false for a file already present, which then gets removed, so one call
     * toggles. Selecting A, B and then A again leaves {B}.
     */
    private fun toggleSelection(file: File) {
        if (!selectedFiles.add(file)) {
            selectedFiles.remove(file)
        }
        adapter.notifyDataSetChanged()
        updateActionBar()
    }

    /**
     * Only shownItems is added, so while a search is active, files hidden by the filter are not
     * selected.
     */
    private fun selectAllShown() {
        selectedFiles.clear()
        selectedFiles.addAll(shownItems)
        adapter.notifyDataSetChanged()
        updateActionBar()
    }

    /**
     * The selection is copied to a list before exitSelectionMode clears selectedFiles. Because
     * multiClipboard is set before that call, the updateActionBar it triggers already shows the
     * paste bar.
     */
    private fun batchCopySelected(cut: Boolean) {
        if (selectedFiles.isEmpty()) {
            toast(getString(R.string.lops_nothing_selected))
            return
        }
        val files = selectedFiles.toList()
        fileClipboard = null
        multiClipboard = FileOpHelper.MultiClipboard(files, cut)
        exitSelectionMode()
        Toast.makeText(
            this,
            getString(if (cut) R.string.lops_batch_cut_fmt else R.string.lops_batch_copied_fmt, files.size),
            Toast.LENGTH_SHORT,
        ).show()
    }

    /**
     * The file list is captured when the dialog opens, so later selection changes do not alter
     * what the confirmation deletes.
     */
    private fun batchDeleteSelected() {
        if (fileOpRunning) {
            toastBusy()
            return
        }
        if (selectedFiles.isEmpty()) {
            toast(getString(R.string.lops_nothing_selected))
            return
        }
        val files = selectedFiles.toList()
        AlertDialog.Builder(this)
            .setTitle(R.string.lops_delete_title)
            .setMessage(getString(R.string.lops_batch_delete_confirm_fmt, files.size))
            .setPositiveButton(R.string.lops_delete) { _, _ ->
                runBatchOp(BatchDeleteTask(files), BatchDeleteResultHandler(this))
            }
            .setNegativeButton(R.string.common_cancel, null)
            .show()
    }

    /**
     * A missing clipboard returns silently before the target check, so only a bad target produces
     * a toast.
     */
    internal fun pasteMultiTo(target: File?) {
        val clip = multiClipboard ?: return
        if (target == null || !target.isDirectory) {
            toast(getString(R.string.lops_paste_no_target))
            return
        }
        runBatchOp(PasteBatchTask(clip, target), BatchPasteResultHandler(this))
    }

    /**
     * Follows the same steps and threading as runFileOp, but for batch results: a thrown exception
     * becomes BatchResult(0, 0) and is still passed to onResult.
     */
    internal fun runBatchOp(operation: () -> FileOpHelper.BatchResult, onResult: (FileOpHelper.BatchResult) -> Unit) {
        if (!StorageAccess.hasAccess(this)) {
            awaitingStoragePermission = true
            StorageAccess.showAllFilesDialog(
                this,
                onGrant = { StorageAccess.openAllFilesSettings(this) },
                onDeny = {
                    awaitingStoragePermission = false
                    Toast.makeText(this, getString(R.string.lops_storage_denied), Toast.LENGTH_LONG).show()
                },
            )
            return
        }
        if (fileOpRunning) {
            toastBusy()
            return
        }
        fileOpRunning = true
        val dialog = AlertDialog.Builder(this)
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
                try {
                    dialog.dismiss()
                } catch (_: Exception) {
                }
                onResult(result)
            }
        }.start()
    }

    /**
     * Re-reads the current folder from disk and keeps its scroll position, since loadDir saves and
     * restores it for the same path.
     */
    internal fun refreshFolder() {
        currentDir?.let { loadDir(it) }
    }

    /**
     * Works only with LinearLayoutManager and returns when no row is visible or the first row's
     * view is not laid out, leaving any earlier saved value in place.
     */
    private fun saveCurrentDirScroll(path: String?) {
        if (path == null) return
        val rv = binding.recyclerFiles
        val lm = rv.layoutManager
        if (lm !is LinearLayoutManager) return
        val position = lm.findFirstVisibleItemPosition()
        if (position == RecyclerView.NO_POSITION) return
        val child = lm.findViewByPosition(position) ?: return
        val offset = child.top - rv.paddingTop
        dirScrollPositions[path] = position to offset
    }

    /**
     * Posted so the scroll happens after the adapter's pending update is laid out. The position is
     * clamped to the current item count, so a saved position 30 in a folder that now holds 10
     * items scrolls to 9. An empty list skips the scroll.
     */
    private fun restoreDirScroll(path: String) {
        val (position, offset) = dirScrollPositions[path] ?: return
        val rv = binding.recyclerFiles
        val lm = rv.layoutManager
        if (lm !is LinearLayoutManager) return
        rv.post {
            val count = rv.adapter?.itemCount ?: return@post
            if (count <= 0) return@post
            lm.scrollToPositionWithOffset(position.coerceIn(0, count - 1), offset)
        }
    }

    /**
     * Saves the old folder's scroll position before switching, and clears the search text, which
     * through the TextWatcher refilters the old items at once. The listing runs on a worker
     * thread. A null listing is kept apart from an empty one so the empty label can say that
     * reading failed. Entries whose checks throw are skipped.
     */
    private fun loadDir(dir: File) {
        saveCurrentDirScroll(currentDir?.path)
        currentDir = dir
        binding.etSearch.setText("")

        binding.progressBar.visibility = View.VISIBLE
        binding.tvEmpty.visibility = View.GONE

        Thread {
            val listed = FileOpHelper.listFilesSafely(dir)
            val allEntries = listed ?: emptyArray()
            val listFailed = listed == null
            val filtered = mutableListOf<File>()
            for (f in allEntries) {
                try {
                    if (FileOpHelper.safeIsDirectory(f)) {
                        filtered.add(f)
                    } else if (isVideoFile(f) || FileOpHelper.isImageFile(f)) {
                        filtered.add(f)
                    }
                } catch (_: Exception) {
                    continue
                }
            }
            // With no folders or media in the directory, fall back to listing every entry.
            val finalList = if (filtered.isEmpty() && allEntries.isNotEmpty()) allEntries.toList() else filtered

            runOnUiThread {
                // Drops a stale result when another loadDir has changed currentDir while this
                // listing ran.
                if (currentDir != dir) return@runOnUiThread
                binding.progressBar.visibility = View.GONE
                binding.tvCurrentPath.text = getString(R.string.l18n_current_path_fmt, dir.path)
                items.clear()
                items.addAll(finalList)
                sortItems()

                // The empty label is set before applySearchFilter, which may save it as the base
                // text to restore.
                if (items.isEmpty()) {
                    binding.tvEmpty.visibility = View.VISIBLE
                    binding.tvEmpty.text = if (listFailed) {
                        getString(R.string.lops_folder_read_failed)
                    } else {
                        getString(R.string.l18n_folder_empty)
                    }
                } else {
                    binding.tvEmpty.visibility = View.GONE
                }
                applySearchFilter()
                restoreDirScroll(dir.path)
                // finalList keeps the unsorted listing order, so prefetching follows the listing
                // order rather than the displayed order.
                prefetchTiffThumbs(finalList)
            }
        }.start()
    }

    /**
     * Runs only when isVip is true, and sends at most the first 24 files that pass TiffFileFilter,
     * as URI strings, to TiffThumbCache.
     */
    private fun prefetchTiffThumbs(files: List<File>) {
        if (!TifVipGate.isVip(this)) return
        val uris = files
            .asSequence()
            .filter(TiffFileFilter)
            .take(24)
            .map(FileToUriString)
            .toList()
        if (uris.isNotEmpty()) {
            TiffThumbCache.prefetch(this, uris)
        }
    }

    /**
     * isFile excludes folders whose names end in a video extension, and lowercase makes "Clip.MKV"
     * match "mkv". Any exception from the file check counts as not a video.
     */
    private fun isVideoFile(file: File): Boolean {
        return try {
            file.isFile && file.extension.lowercase() in videoExtensions
        } catch (_: Exception) {
            false
        }
    }

    /**
     * A property initializer, so it is set during construction, before any method that reads it
     * can run.
     */
    private val videoExtensions = listOf("mp4", "mkv", "mov", "avi", "ts", "webm")

    /**
     * Back first leaves selection mode, then clears a non-empty search, then goes up one folder,
     * and only at the storage root falls through to the default behaviour.
     */
    override fun onBackPressed() {
        if (selectionMode) {
            exitSelectionMode()
        } else if (hasSearchText()) {
            clearSearch()
        } else {
            val parent = currentDir?.parentFile
            if (parent != null && currentDir?.path != Environment.getExternalStorageDirectory().path) {
                loadDir(parent)
            } else {
                super.onBackPressed()
            }
        }
    }

    /**
     * Reads mode, order and the VR-first flag from VrSettings on every call and replaces items in
     * place with VideoSort's result; the video test passed in is this activity's own extension
     * check.
     */
    private fun sortItems() {
        val mode = VideoSortMode.fromKey(VrSettings.getSortMode(this))
        val order = SortOrder.fromKey(VrSettings.getSortOrder(this))
        val vrFirst = VrSettings.isVrFirstEnabled(this)
        val sorted = VideoSort.sort(
            items = items,
            mode = mode,
            vrFirst = vrFirst,
            nameOf = SortByName,
            isDirOf = SortByDirectory,
            isVideoOf = { isVideoFile(it) },
            modifiedOf = SortByLastModified,
            sizeOf = SortBySize,
            order = order,
        )
        items.clear()
        items.addAll(sorted)
    }

    /**
     * Re-sorts and refilters without re-reading the disk. When every item is a folder, the toast
     * names only the order, because the chosen mode label would not apply; an empty list uses the
     * normal message.
     */
    private fun applySortAndRefresh() {
        sortItems()
        applySearchFilter()
        val mode = VideoSortMode.fromKey(VrSettings.getSortMode(this))
        val orderLabel = getString(
            if (SortOrder.fromKey(VrSettings.getSortOrder(this)) == SortOrder.DESC)
                R.string.l18n_order_desc else R.string.l18n_order_asc
        )
        val onlyFolders = items.isNotEmpty() && items.all { it.isDirectory }
        val msg = if (onlyFolders) {
            getString(R.string.l18n_sort_folders_only_fmt, orderLabel)
        } else {
            getString(
                R.string.l18n_sort_finished_fmt,
                VideoSortMode.label(this, mode),
                orderLabel,
            )
        }
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

    private fun showSortDialog() {
        SortDialog.show(this) { applySortAndRefresh() }
    }

    /**
     * The query is trimmed, but the clear button follows the raw text, so typing only spaces shows
     * the button while filtering nothing out. The isInitialized check keeps a text change from
     * reaching applySearchFilter before the adapter exists.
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
                if (this@FolderBrowseActivity::adapter.isInitialized) {
                    applySearchFilter()
                }
            }
        })
        binding.btnSearchClear.setOnClickListener {
            clearSearch()
            hideKeyboard()
        }
        // Filtering already happens on each keystroke, so the search and done actions only hide
        // the keyboard and are consumed.
        binding.etSearch.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE) {
                hideKeyboard()
                true
            } else {
                false
            }
        }
    }

    private fun hasSearchText(): Boolean = ::binding.isInitialized && !binding.etSearch.text.isNullOrEmpty()

    /**
     * Setting empty text fires the TextWatcher, which resets searchQuery and refilters; the text
     * is left untouched when already empty to avoid a redundant refilter.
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
     * Returns quietly when no view has focus, because there is no window token to hide the
     * keyboard from.
     */
    private fun hideKeyboard() {
        try {
            val view = currentFocus ?: return
            val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(view.windowToken, 0)
        } catch (_: Exception) {
        }
    }

    /**
     * Clearing first restores any empty label that an earlier no-result state replaced. Matching
     * is a case-insensitive substring test, so "BEA" keeps "Beach.mp4". The no-result text is
     * shown only when the folder has items but none match; an already empty folder keeps its own
     * message.
     */
    private fun applySearchFilter() {
        if (searchNoResultShown) {
            binding.tvEmpty.text = baseEmptyText
            binding.tvEmpty.visibility = if (baseEmptyVisible) View.VISIBLE else View.GONE
            searchNoResultShown = false
        }
        shownItems.clear()
        if (searchQuery.isEmpty()) {
            shownItems.addAll(items)
        } else {
            shownItems.addAll(items.filter { it.name.contains(searchQuery, ignoreCase = true) })
        }
        adapter.notifyDataSetChanged()
        if (searchQuery.isNotEmpty() && items.isNotEmpty() && shownItems.isEmpty()) {
            baseEmptyVisible = binding.tvEmpty.visibility == View.VISIBLE
            baseEmptyText = binding.tvEmpty.text
            binding.tvEmpty.text = getString(R.string.search_no_result)
            binding.tvEmpty.visibility = View.VISIBLE
            searchNoResultShown = true
        }
    }

    /**
     * Adding 0.5 before truncating rounds to the nearest pixel: 24dp at density 2.75 gives 66.0 +
     * 0.5, so 66.
     */
    private fun dp(value: Int): Int =
        (value * resources.displayMetrics.density + 0.5f).toInt()

    /**
     * An inner class so rows can use the activity's dp, isVideoFile, imageIcon and getString. It
     * keeps a reference to shownItems rather than a copy.
     */
    inner class FileAdapter(
        private val list: List<File>,
        private val onClick: (File) -> Unit,
        private val onLongClick: (File) -> Unit,
        private val isMultiSelect: () -> Boolean,
        private val isSelected: (File) -> Boolean,
    ) : RecyclerView.Adapter<FileAdapter.FileViewHolder>() {

        // Rows are built in code and given the ids icon, text1, text2 and button1 that
        // FileViewHolder looks up. The click handlers read the row's current position from its
        // tag, set in onBindViewHolder, so a recycled row always acts on the file it now shows.
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FileViewHolder {
            val ctx = parent.context
            val row = LinearLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setBackgroundResource(R.drawable.bg_card)
                setPadding(dp(16), dp(14), dp(16), dp(14))
                layoutParams = RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                ).apply { setMargins(0, dp(5), 0, dp(5)) }
            }
            val icon = ImageView(ctx).apply {
                id = android.R.id.icon
                setBackgroundResource(R.drawable.bg_icon_circle)
                setImageResource(R.drawable.ic_folder)
                setPadding(dp(9), dp(9), dp(9), dp(9))
                imageTintList = ColorStateList.valueOf(ctx.getColor(R.color.accent_teal))
                layoutParams = LinearLayout.LayoutParams(dp(40), dp(40))
            }
            val textCol = LinearLayout(ctx).apply {
                orientation = LinearLayout.VERTICAL
                layoutParams = LinearLayout.LayoutParams(
                    0,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    1f,
                ).apply { marginStart = dp(14) }
            }
            val tvName = TextView(ctx).apply {
                id = android.R.id.text1
                textSize = 16f
                setTextColor(ctx.getColor(R.color.text_primary))
                setTypeface(typeface, android.graphics.Typeface.BOLD)
                maxLines = 1
                ellipsize = android.text.TextUtils.TruncateAt.END
            }
            val tvSize = TextView(ctx).apply {
                id = android.R.id.text2
                textSize = 12f
                setTextColor(ctx.getColor(R.color.text_muted))
                maxLines = 1
                ellipsize = android.text.TextUtils.TruncateAt.END
                setPadding(0, dp(3), 0, 0)
            }
            textCol.addView(tvName)
            textCol.addView(tvSize)
            val arrow = TextView(ctx).apply {
                id = android.R.id.button1
                text = "›"
                textSize = 22f
                setTextColor(ctx.getColor(R.color.accent_teal))
                setPadding(dp(8), 0, 0, 0)
            }
            row.addView(icon)
            row.addView(textCol)
            row.addView(arrow)
            row.setOnClickListener {
                val pos = it.tag as Int
                onClick(list[pos])
            }
            row.setOnLongClickListener {
                val pos = it.tag as Int
                onLongClick(list[pos])
                true
            }
            return FileViewHolder(row)
        }

        // The tag must be refreshed on every bind because recycled rows carry the previous
        // position.
        override fun onBindViewHolder(holder: FileViewHolder, position: Int) {
            val file = list[position]
            holder.itemView.tag = position
            val ctx = holder.itemView.context
            holder.tvName.text = file.name

            val isDir = FileOpHelper.safeIsDirectory(file)
            val isImg = !isDir && FileOpHelper.isImageFile(file)
            val isVid = !isDir && !isImg && isVideoFile(file)

            // Media sizes are bytes divided by 1024 twice with one decimal, so 5,242,880 bytes
            // shows as "5.0 MB"; folders and other files get labels instead of sizes.
            holder.tvSize.text = when {
                isDir -> getString(R.string.l18n_folder)
                isImg || isVid -> {
                    val sizeMb = file.length() / 1024.0 / 1024.0
                    String.format("%.1f MB", sizeMb)
                }
                else -> getString(R.string.lops_file_type)
            }

            // Outside selection mode the tint is cleared and the arrow shows "›"; inside it,
            // selected rows get the dark blue tint and "✓", and unselected rows get "○".
            val multi = isMultiSelect()
            val selected = multi && isSelected(file)
            (holder.itemView as? LinearLayout)?.backgroundTintList =
                if (selected) {
                    ColorStateList.valueOf(ctx.getColor(R.color.accent_blue_dark))
                } else {
                    null
                }
            holder.arrow.text = when {
                !multi -> "›"
                selected -> "✓"
                else -> "○"
            }

            bindIcon(holder, file, isDir, isImg, isVid)
        }

        // Media rows get a 56dp placeholder, a play icon for video or imageIcon for images, and
        // have their tag set to the path being bound. A cached thumbnail is applied at once;
        // otherwise MediaThumbCache.load gets a BindIconCallback with the same view and path.
        // Other rows reset size, padding, background and tint and clear the tag, because a
        // recycled view may still hold a thumbnail's settings.
        private fun bindIcon(
            holder: FileViewHolder,
            file: File,
            isDir: Boolean,
            isImg: Boolean,
            isVid: Boolean,
        ) {
            val ctx = holder.itemView.context
            val iv = holder.icon
            when {
                !isDir && (isImg || isVid) -> {
                    iv.layoutParams = LinearLayout.LayoutParams(dp(56), dp(56))
                    iv.background = ctx.getDrawable(R.drawable.bg_icon_circle)
                    iv.setPadding(dp(16), dp(16), dp(16), dp(16))
                    if (isImg) {
                        iv.imageTintList = null
                        iv.setImageDrawable(imageIcon)
                    } else {
                        iv.imageTintList = ColorStateList.valueOf(ctx.getColor(R.color.accent_teal))
                        iv.setImageResource(R.drawable.ic_play)
                    }
                    val path = file.absolutePath
                    iv.tag = path
                    val cached = MediaThumbCache.cached(file, dp(56))
                    if (cached != null) {
                        showThumbnail(iv, cached)
                        return
                    }
                    MediaThumbCache.load(file, dp(56), BindIconCallback(iv, path, this))
                }
                else -> {
                    iv.tag = null
                    iv.background = ctx.getDrawable(R.drawable.bg_icon_circle)
                    iv.setPadding(dp(9), dp(9), dp(9), dp(9))
                    iv.layoutParams = LinearLayout.LayoutParams(dp(40), dp(40))
                    if (isDir) {
                        iv.imageTintList = ColorStateList.valueOf(ctx.getColor(R.color.accent_teal))
                        iv.setImageResource(R.drawable.ic_folder)
                    } else {
                        iv.imageTintList = ColorStateList.valueOf(ctx.getColor(R.color.text_muted))
                        iv.setImageResource(R.drawable.ic_scan)
                    }
                }
            }
        }

        // Removes the background, padding and tint that the placeholder set, so the bitmap fills
        // the view untinted.
        fun showThumbnail(iv: ImageView, bitmap: Bitmap) {
            iv.background = null
            iv.setPadding(0, 0, 0, 0)
            iv.imageTintList = null
            iv.setImageBitmap(bitmap)
        }

        override fun getItemCount() = list.size

        // The non-null assertions fail as soon as a row is created without the expected ids,
        // rather than on first bind.
        inner class FileViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val icon: ImageView = view.findViewById(android.R.id.icon)!!
            val tvName: TextView = view.findViewById(android.R.id.text1)!!
            val tvSize: TextView = view.findViewById(android.R.id.text2)!!
            val arrow: TextView = view.findViewById(android.R.id.button1)!!
        }
    }
}
