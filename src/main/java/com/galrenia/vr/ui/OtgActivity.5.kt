package com.galrenia.vr.ui

import android.app.AlertDialog
import android.text.InputType
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast
import androidx.documentfile.provider.DocumentFile
import com.galrenia.vr.R
import com.galrenia.vr.util.DocumentFileOpHelper
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * File operations run on the single-thread executor, one at a time, and report back to the UI
 * through runOnUiThread.
 */
class OtgActivity : BaseActivity() {

    companion object {}

    enum class RowKind { VOLUME, SAVED, FOLDER, VIDEO, IMAGE, FILE }

    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    private var fileOpRunning: Boolean = false
    private var multiSelectMode: Boolean = false
    private val rows: MutableList<OtgRow> = ArrayList()
    private val clipboardEntries = ArrayList<DocumentFileOpHelper.ClipboardEntry>()
    private lateinit var adapter: OtgAdapter

    private var browserMode: Boolean = false
    private var currentDir: DocumentFile? = null

    /**
     * Counts for one paste batch, filled on the executor thread. The UI reads successNames and
     * failures as counts, and shows the first failure text when nothing succeeded.
     */
    private class PasteBatchResult(val total: Int) {
        val successNames = ArrayList<String>()
        val failures = ArrayList<String>()
        val cutDeleteFailures = ArrayList<Pair<String, DocumentFileOpHelper.OpResult>>()
    }

    private fun finishPaste(entries: List<DocumentFileOpHelper.ClipboardEntry>, result: PasteBatchResult) {
        // An empty entry list returns here without touching the clipboard UI.
        if (entries.size <= 1) {
            val entry = entries.firstOrNull() ?: return
            // If nothing succeeded, the clipboard is kept and the directory is not reloaded, so
            // the same paste can be tried again.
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
        // The order matters. With no success the clipboard is kept. A partial failure is reported
        // before cut-delete failures, so when both happen only the success and failure counts are
        // shown.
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
        // This needs a directory being browsed, because the new folder is created inside
        // currentDir.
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
        // Forcing the keyboard visible is only a convenience. Any exception here is ignored so the
        // dialog still works.
        try {
            dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
        } catch (_: Exception) {
        }
    }

    private fun performCreateFolderAndPaste(folderName: String) {
        val badName = DocumentFileOpHelper.validateName(folderName)
        if (badName != null) {
            Toast.makeText(this, getString(failureTextRes(badName)), Toast.LENGTH_SHORT).show()
            return
        }
        val parent = currentDir ?: return
        // This copy is what gets pasted, so later changes to clipboardEntries don't affect the
        // running operation. An empty copy means only the folder is created.
        val clipboardSnapshot = ArrayList(clipboardEntries)
        if (!beginFileOp()) return
        val startText = getString(R.string.l18n_otg_ops_working_fmt, folderName)
        showOpProgress(startText)

        executor.execute {
            // The permission and name checks run on the executor, because they query the document
            // provider.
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
            // A SecurityException is reported as NO_WRITE_PERMISSION. Any other exception, or a
            // null result, is reported as COPY_FAILED.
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

            if (clipboardSnapshot.isEmpty()) {
                uiNewFolderDone(folderName, DocumentFileOpHelper.OpResult.ok(), null, clipboardSnapshot)
                return@execute
            }

            val pasteResult = pasteEntries(clipboardSnapshot, createdDir)
            // The create result stays ok even if every paste fails. The folder exists either way,
            // and uiNewFolderDone reports the paste outcome on its own.
            uiNewFolderDone(folderName, DocumentFileOpHelper.OpResult.ok(), pasteResult, clipboardSnapshot)
        }
    }

    private fun uiNewFolderDone(
        folderName: String,
        createResult: DocumentFileOpHelper.OpResult,
        pasteResult: PasteBatchResult?,
        pasteSourceEntries: List<DocumentFileOpHelper.ClipboardEntry>
    ) {
        runOnUiThread {
            // This is released before the alive check, so the busy state is reset even when the
            // screen is gone and nothing else is shown.
            endFileOp()
            if (!isUiAlive()) return@runOnUiThread
            // When creation fails the clipboard is left intact, and the reload still runs.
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
            // The folder was created but nothing was pasted into it. The clipboard is kept so the
            // paste can be retried.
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
            // Single-entry results are handled first. For several entries, a partial failure
            // outranks cut-delete failures, as in finishPaste.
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
            // This is reached only when at least one entry was pasted into the new folder.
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
        // If displayName is blank, the title is used in the dialog and in the toasts.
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
                    // On failure the listing is not reloaded.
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
     * targets is the list captured when the dialog was confirmed, not the live selection.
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
                // A row without a document is skipped and counted neither as a success nor as a
                // failure. For example, with 5 targets and 1 skipped, the counts can read 3 done
                // and 1 failed.
                val doc = target.document ?: continue
                val result = DocumentFileOpHelper.deleteRecursive(doc)
                if (result.success) success++ else failures.add(failureText(result))
            }
            runOnUiThread {
                endFileOp()
                if (!isUiAlive()) return@runOnUiThread
                // The selection is dropped before the result is shown, whether or not any delete
                // failed.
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

    private val selectedUris = LinkedHashSet<String>()

    /**
     * Volume roots and saved entries can't be selected, even when they have a document.
     */
    private fun isSelectable(row: OtgRow): Boolean {
        if (row.document == null) return false
        if (row.kind == RowKind.VOLUME || row.kind == RowKind.SAVED) return false
        return true
    }

    /**
     * The row's URI string is the selection key. If reading it throws, the row gets no key and so
     * can't be selected.
     */
    private fun rowKey(row: OtgRow): String? = try {
        row.document?.uri?.toString()
    } catch (_: Exception) {
        null
    }

    private fun selectedRows(): List<OtgRow> {
        if (selectedUris.isEmpty()) return emptyList()
        // Matches against the current rows, so a selected URI whose row is gone after a reload is
        // left out. The result keeps row order, not the order of selection.
        return rows.filter { isSelectable(it) && rowKey(it)?.let(selectedUris::contains) == true }
    }

    private fun enterMultiSelectMode(firstRow: OtgRow) {
        // Multi-select only starts in browser mode, from a selectable row. That row starts out
        // selected.
        if (!browserMode || !isSelectable(firstRow)) return
        multiSelectMode = true
        selectedUris.clear()
        rowKey(firstRow)?.let { selectedUris.add(it) }
        hideKeyboard()
        // The adapter may not be set up yet, and notifying it then would throw.
        if (::adapter.isInitialized) {
            adapter.notifyDataSetChanged()
        }
        updateMultiSelectUi()
    }
}
