package com.galrenia.vr.ui

import android.app.AlertDialog
import android.text.InputType
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast
import androidx.documentfile.provider.DocumentFile
import com.galrenia.vr.R
import com.galrenia.vr.util.DocumentFileOpHelper
import com.galrenia.vr.util.FileDetailsDialog
import java.util.concurrent.Executors

/**
 * OTG storage browser with file operations (details, rename, copy, cut, paste).
 */
class OtgActivity : BaseActivity() {

    enum class RowKind { VOLUME, SAVED, FOLDER, VIDEO, IMAGE, FILE }

    private var browserMode = false
    /**
     * A single thread runs paste, rename and detail reads one at a time, in the order they were
     * submitted.
     */
    private val executor = Executors.newSingleThreadExecutor()
    private var multiSelectMode = false

    /**
     * Clipboard state for copy/cut/paste. Holds one or more entries; each entry carries its own
     * [DocumentFileOpHelper.ClipboardEntry.isCut] flag.
     */
    private val clipboardEntries = ArrayList<DocumentFileOpHelper.ClipboardEntry>()
    private var currentDir: DocumentFile? = null
    /**
     * When true, the long press menu, details and rename refuse to start and show a busy toast
     * instead.
     */
    private var fileOpRunning = false

    /**
     * total is the number of entries in the batch. The lists are filled on the worker thread and
     * read on the main thread only after the batch finishes.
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
        // The busy check comes before the multi-select toggle, so the selection cannot change
        // while an operation runs.
        if (fileOpRunning) {
            Toast.makeText(this, getString(R.string.l18n_otg_ops_busy), Toast.LENGTH_SHORT).show()
            return
        }
        // Multi-select mode: long press toggles the row's selection.
        if (multiSelectMode) {
            toggleSelection(row)
            return
        }
        val doc = row.document ?: return
        // Volume and saved rows have no single-item menu.
        if (row.kind == RowKind.VOLUME || row.kind == RowKind.SAVED) return
        hideKeyboard()
        // Labels and actions are added in pairs in the same order, so a dialog index selects the
        // matching action.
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
        // Paste items appear only when the clipboard has entries. One entry is shown by name,
        // several by count.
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
        if (fileOpRunning) {
            Toast.makeText(this, getString(R.string.l18n_otg_ops_busy), Toast.LENGTH_SHORT).show()
            return
        }
        // Attribute reads can block, so they run on the executor; the main thread only shows the result.
        val doc = row.document ?: return
        val fallbackName = row.displayName.ifBlank { row.title }
        val activity = this
        executor.execute {
            val fields =
                try {
                    // Throwable is caught so any error, not just an Exception, ends in the
                    // read-failed toast rather than escaping the worker.
                    activity.readDetailsFields(doc, fallbackName)
                } catch (_: Throwable) {
                    null
                }
            activity.runOnUiThread {
                // The activity may be finished by the time the read completes. In that case
                // nothing is shown.
                if (!activity.isUiAlive()) return@runOnUiThread
                if (fields == null) {
                    Toast
                        .makeText(
                            activity,
                            activity.getString(R.string.details_read_failed),
                            Toast.LENGTH_SHORT
                        ).show()
                } else {
                    FileDetailsDialog.show(activity, activity.getString(R.string.details_title), fields)
                }
            }
        }
    }

    /**
     * Runs on the executor. Each attribute read is guarded separately so one failure falls back to a
     * default instead of failing the whole list. Returns 5 lines in a fixed order.
     */
    private fun readDetailsFields(doc: androidx.documentfile.provider.DocumentFile, fallbackName: String): List<Pair<String, String>> {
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
        // Directories skip the length call, and -1 is passed to formatSize both for directories
        // and when the read fails.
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
            // A failed read gives 0, which is passed to formatTime.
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
        // A single copy or cut replaces the whole clipboard, including a multi-entry one.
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

    private fun cancelClipboard() {
        // An empty clipboard shows no toast.
        if (clipboardEntries.isEmpty()) return
        // Count and first name are read before clearing, because the toast needs them afterwards.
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

    private fun performRename(
        oldName: String,
        doc: androidx.documentfile.provider.DocumentFile,
        newName: String
    ) {
        // Names are validated before the busy flag is taken, so a rejected name does not block
        // other operations.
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
        executor.execute {
            val result = DocumentFileOpHelper.rename(doc, newName, targetDir)
            runOnUiThread {
                // As in paste, the busy flag is released before the liveness check so it is never
                // left set.
                endFileOp()
                if (!isUiAlive()) return@runOnUiThread
                if (result.success) {
                    Toast
                        .makeText(
                            this,
                            getString(R.string.l18n_otg_ops_rename_done_fmt, newName),
                            Toast.LENGTH_SHORT
                        ).show()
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
        if (clipboardEntries.isEmpty()) return
        // This returns before beginFileOp, so a missing directory never leaves the busy flag set.
        val destination = currentDir ?: return
        if (!beginFileOp()) return
        // The worker iterates this copy, so later clipboard changes on the main thread (cancel, a
        // new copy or cut) cannot alter the batch already being pasted.
        val entriesSnapshot = ArrayList(clipboardEntries)
        showOpProgress(getString(R.string.l18n_otg_ops_multi_working_fmt, entriesSnapshot.size))
        val activity = this
        executor.execute {
            val result = activity.pasteEntries(entriesSnapshot, destination)
            activity.runOnUiThread {
                // The busy flag is cleared before the liveness check, so it is released even if
                // the screen has gone away while the paste ran.
                activity.endFileOp()
                if (!activity.isUiAlive()) return@runOnUiThread
                activity.finishPaste(entriesSnapshot, result)
            }
        }
    }

    private fun pasteEntries(entries: List<DocumentFileOpHelper.ClipboardEntry>, targetDir: DocumentFile): PasteBatchResult {
        // Each entry ends in exactly one of successNames or failures, so their sizes add up to
        // total. For example, 3 entries with one missing source give 2 successes and 1 failure.
        val result = PasteBatchResult(entries.size)
        val context = applicationContext
        for (entry in entries) {
            // Resolve each entry's source on the worker thread; null means the source is gone.
            val sourceDoc =
            DocumentFileOpHelper.resolveClipboardSource(context, entry)
            // A source that cannot be resolved is recorded as SOURCE_MISSING and the batch
            // continues.
            if (sourceDoc == null) {
                result.failures.add(getString(failureTextRes(DocumentFileOpHelper.FailureReason.SOURCE_MISSING)))
                continue
            }
            // A folder cannot be pasted into itself or one of its descendants.
            if (entry.isDirectory && DocumentFileOpHelper.isSameOrDescendant(targetDir, sourceDoc)) {
                result.failures.add(getString(R.string.l18n_otg_ops_cannot_paste_into_self))
                continue
            }
            // A thrown exception becomes a COPY_FAILED result, so one bad entry does not abort the
            // rest of the batch.
            val attempt =
                try {
                    DocumentFileOpHelper.copy(contentResolver, sourceDoc, targetDir, entry.name)
                } catch (e: Exception) {
                    failResult(DocumentFileOpHelper.FailureReason.COPY_FAILED, e.message)
                }
            if (!attempt.success) {
                result.failures.add(failureText(attempt))
                continue
            }
            // A cut whose source cannot be deleted still counts as pasted: the name is in
            // successNames and also in cutDeleteFailures, so those two lists can overlap.
            if (entry.isCut) {
                // Cut: delete the source after a successful copy.
                val del = DocumentFileOpHelper.deleteRecursive(sourceDoc)
                if (!del.success) {
                    // The copy succeeded but the source remains; record it separately.
                    result.cutDeleteFailures.add(entry.name to del)
                }
            }
            result.successNames.add(entry.name)
        }
        return result
    }
}
