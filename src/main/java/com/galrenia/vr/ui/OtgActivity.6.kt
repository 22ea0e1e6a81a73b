package com.galrenia.vr.ui

import android.view.View
import android.widget.Toast
import androidx.documentfile.provider.DocumentFile
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galrenia.vr.R
import com.galrenia.vr.databinding.ActivityOtgBinding
import com.galrenia.vr.util.DocumentFileOpHelper
import java.util.Locale

class OtgActivity : BaseActivity() {

    private lateinit var binding: ActivityOtgBinding
    private lateinit var adapter: OtgAdapter

    private val rows = ArrayList<OtgRow>()
    private val shownRows = ArrayList<OtgRow>()
    private val dirStack = ArrayDeque<DocumentFile>()
    private var currentDir: DocumentFile? = null
    private var browserMode = false

    private val clipboardEntries = ArrayList<DocumentFileOpHelper.ClipboardEntry>()
    private val selectedUris = LinkedHashSet<String>()

    private var multiSelectMode = false
        private set

    private var fileOpRunning = false

    private val dirScrollStack = ArrayDeque<ScrollPosition>()
    private var currentPathText = ""

    private enum class RowKind { VOLUME, SAVED, FOLDER, VIDEO, IMAGE, FILE }

    /**
     * The bars are refreshed even when multi-select was already off.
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

    private fun toggleSelection(row: OtgRow) {
        if (!isSelectable(row)) return
        // Rows without a key can never be selected.
        val key = rowKey(row) ?: return
        if (selectedUris.contains(key)) selectedUris.remove(key) else selectedUris.add(key)
        if (::adapter.isInitialized) adapter.notifyDataSetChanged()
        updateMultiSelectUi()
    }

    private fun selectAllRows() {
        if (!multiSelectMode) return
        val candidates = shownRows.filter { isSelectable(it) }.mapNotNull { rowKey(it) }
        if (candidates.isEmpty()) {
            Toast.makeText(this, getString(R.string.l18n_otg_ops_multi_nothing_selected), Toast.LENGTH_SHORT).show()
            return
        }
        // If every shown selectable row is already selected, this clears the whole selection,
        // including keys from rows not shown. Otherwise the selection is replaced by exactly the
        // shown candidates.
        if (selectedUris.containsAll(candidates)) {
            selectedUris.clear()
        } else {
            selectedUris.clear()
            selectedUris.addAll(candidates)
        }
        if (::adapter.isInitialized) adapter.notifyDataSetChanged()
        updateMultiSelectUi()
    }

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

        // Copy, cut and delete are also disabled while a file operation runs, even if rows are
        // selected.
        val hasSelection = count > 0 && !fileOpRunning
        listOf(b.btnMsCopy, b.btnMsCut, b.btnMsDelete).forEach {
            it.isEnabled = hasSelection
            it.alpha = if (hasSelection) 1.0f else 0.4f
        }
        b.btnMsSelectAll.isEnabled = !fileOpRunning

        val totalSelectable = shownRows.count { isSelectable(it) }
        // count covers every selected key, not only shown rows, hence >= rather than ==.
        val allSelected = totalSelectable > 0 && count >= totalSelectable
        b.btnMsSelectAll.text = getString(
            if (allSelected) R.string.l18n_otg_ops_multi_unselect_all else R.string.l18n_otg_ops_multi_select_all
        )
        updateClipboardUi()
    }

    private fun pruneSelection() {
        if (!multiSelectMode) return
        // Pruning checks against all loaded rows, not shownRows, so rows hidden by the search text
        // keep their selection.
        val validKeys = rows.filter { isSelectable(it) }.mapNotNull { rowKey(it) }.toHashSet()
        selectedUris.retainAll(validKeys)
    }

    private fun copySelectedToClipboard(isCut: Boolean) {
        val rowsSel = selectedRows()
        if (rowsSel.isEmpty()) {
            Toast.makeText(this, getString(R.string.l18n_otg_ops_multi_nothing_selected), Toast.LENGTH_SHORT).show()
            return
        }

        val entries = ArrayList<DocumentFileOpHelper.ClipboardEntry>(rowsSel.size)
        for (row in rowsSel) {
            val doc = row.document ?: continue
            // Folders always carry an empty MIME type, and a failed type lookup also falls back to
            // "".
            val mime = if (row.kind == RowKind.FOLDER) "" else try {
                doc.type.orEmpty()
            } catch (e: Exception) {
                ""
            }
            entries.add(
                DocumentFileOpHelper.ClipboardEntry(
                    file = doc,
                    sourceUri = doc.uri,
                    sourceName = row.displayName.ifBlank { row.title },
                    isDirectory = row.kind == RowKind.FOLDER,
                    isCut = isCut,
                    mimeType = mime
                )
            )
        }
        // This is reached when no selected row had a document; the old clipboard stays and no
        // toast is shown.
        if (entries.isEmpty()) return

        // A new copy or cut replaces the previous clipboard contents instead of adding to them.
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

    private fun captureScrollPosition(): ScrollPosition {
        if (!::binding.isInitialized) return ScrollPosition(0, 0)
        val b = binding
        val lm = b.recyclerViewFiles.layoutManager as? LinearLayoutManager ?: return ScrollPosition(0, 0)
        val position = lm.findFirstVisibleItemPosition()
        if (position == RecyclerView.NO_POSITION) return ScrollPosition(0, 0)
        // The offset is measured from the list's top padding, so scrollToPositionWithOffset puts
        // the item back at the same pixel. Example: top 120 with paddingTop 16 gives offset 104.
        val top = lm.findViewByPosition(position)?.let { it.top - b.recyclerViewFiles.paddingTop } ?: 0
        return ScrollPosition(position = position, offset = top)
    }

    private fun restoreScrollPosition(scroll: ScrollPosition) {
        if (!::binding.isInitialized) return
        val lm = binding.recyclerViewFiles.layoutManager as? LinearLayoutManager ?: return
        // A negative position is clamped to 0 so the restore always targets a real index.
        lm.scrollToPositionWithOffset(scroll.position.coerceAtLeast(0), scroll.offset)
    }

    private fun updateClipboardUi() {
        if (!::binding.isInitialized) return
        val b = binding
        // The paste bar stays hidden during file operations and multi-select, so a paste cannot
        // start mid-operation or over a selection.
        val visible = browserMode && clipboardEntries.isNotEmpty() && !fileOpRunning && !multiSelectMode
        b.tvPaste.visibility = if (visible) View.VISIBLE else View.GONE
        b.clipboardBar.visibility = if (visible) View.VISIBLE else View.GONE
    }

    /**
     * Only the busy case shows a toast; outside browser mode or with no current directory this
     * returns false silently. Callers should pair endFileOp only with a true result.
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

    private fun endFileOp() {
        fileOpRunning = false
        if (::binding.isInitialized) binding.progressBar.visibility = View.GONE
        updateClipboardUi()
        updateMultiSelectUi()
    }

    private fun showOpProgress(text: String) {
        if (::binding.isInitialized) binding.tvPath.text = text
    }

    private fun reloadCurrentDirectory(preserveScroll: Boolean = true) {
        val dir = currentDir ?: return
        loadDirectory(dir, preserveScroll = preserveScroll)
    }

    private fun failResult(
        reason: DocumentFileOpHelper.FailureReason,
        detail: String? = null
    ) = DocumentFileOpHelper.OpResult.fail(reason, detail)

    private fun failureTextRes(reason: DocumentFileOpHelper.FailureReason?): Int = when (reason) {
        DocumentFileOpHelper.FailureReason.EMPTY_NAME -> R.string.l18n_otg_ops_name_empty
        DocumentFileOpHelper.FailureReason.INVALID_NAME -> R.string.l18n_otg_ops_name_invalid
        DocumentFileOpHelper.FailureReason.NAME_CONFLICT -> R.string.l18n_otg_ops_name_conflict
        DocumentFileOpHelper.FailureReason.NO_WRITE_PERMISSION -> R.string.l18n_otg_ops_no_write_permission
        DocumentFileOpHelper.FailureReason.SOURCE_MISSING -> R.string.l18n_otg_ops_source_missing
        DocumentFileOpHelper.FailureReason.NOT_SUPPORTED,
        DocumentFileOpHelper.FailureReason.TARGET_MISSING -> R.string.l18n_otg_ops_not_supported
        DocumentFileOpHelper.FailureReason.CANNOT_PASTE_INTO_SELF -> R.string.l18n_otg_ops_cannot_paste_into_self
        else -> R.string.l18n_unknown_error
    }

    private fun failureText(result: DocumentFileOpHelper.OpResult): String {
        // A blank detail counts as absent.
        val detail = result.detail?.takeIf { it.isNotBlank() }
        // Unknown and I/O-type failures prefer the detail text carried by the result
        return when (result.reason) {
            // Failures with no specific message prefer the result's detail and fall back to the
            // generic unknown-error text.
            null,
            DocumentFileOpHelper.FailureReason.EXCEPTION,
            DocumentFileOpHelper.FailureReason.COPY_FAILED,
            DocumentFileOpHelper.FailureReason.COPY_INCOMPLETE,
            DocumentFileOpHelper.FailureReason.ARCHIVE_FAILED ->
                detail ?: getString(R.string.l18n_unknown_error)
            else -> getString(failureTextRes(result.reason))
        }
    }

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
            // The scroll stack is popped together with the directory stack; if it is shorter, null
            // is passed and no saved position is used.
            loadDirectory(dirStack.removeLast(), dirScrollStack.removeLastOrNull())
        } else {
            finish()
        }
    }

    /**
     * Order matters: leaving multi-select and clearing the search both happen here before goBack's
     * busy check, so they still work while an operation runs.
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
     * Provider calls may throw, so each reader falls back to a default: "unnamed",
     * not-a-directory, or 0 for unknown size and time.
     */
    private fun nameSafe(file: DocumentFile): String = try {
        file.name?.takeIf { it.isNotBlank() } ?: getString(R.string.l18n_unnamed)
    } catch (e: Exception) {
        getString(R.string.l18n_unnamed)
    }

    private fun isDirectorySafe(file: DocumentFile): Boolean = try {
        file.isDirectory
    } catch (e: Exception) {
        false
    }

    private fun lengthSafe(file: DocumentFile): Long = try {
        file.length()
    } catch (e: Exception) {
        0L
    }

    private fun lastModifiedSafe(file: DocumentFile): Long = try {
        file.lastModified()
    } catch (e: Exception) {
        0L
    }

    private fun isVideoFile(file: DocumentFile, name: String): Boolean {
        val mime = try {
            file.type
        } catch (e: Exception) {
            null
        }
        // The MIME type wins when present. Otherwise the extension is matched case-insensitively:
        // "CLIP.MP4" gives "mp4", and a name without a dot gives "", which matches nothing.
        if (!mime.isNullOrBlank() && mime.startsWith("video/")) return true
        val ext = name.lowercase(Locale.US).substringAfterLast('.', "")
        return ext in VIDEO_EXTENSIONS
    }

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

    companion object {
        private val VIDEO_EXTENSIONS = setOf(
            "mp4", "mkv", "avi", "mov", "ts", "3gp", "webm", "flv", "m4v"
        )
        private val IMAGE_EXTENSIONS = setOf(
            "jpg", "jpeg", "jpe", "jfif", "png", "webp", "gif",
            "bmp", "heic", "heif", "avif", "tif", "tiff"
        )
    }
}
