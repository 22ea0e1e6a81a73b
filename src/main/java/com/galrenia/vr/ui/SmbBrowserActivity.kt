/*
 * Browses one SMB host. With no share it lists the host's shares; inside a share it lists one
 * directory and offers playback and file operations. Every listing and file operation runs on a
 * shared two-thread pool through runInBackground and returns via a main-thread Handler. load tags
 * each request with loadSeq so that an older reply arriving late is dropped. The raw listing is
 * kept in entries, and showEntries derives the visible list by search filter and sort; the adapter
 * holds that list, and play, selectAll and the selection act on it. Clipboard and multi-select are
 * activity state shown through updateBars, and pasting only applies within the share the paths
 * came from.
 */
package com.galrenia.vr.ui

import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.text.format.Formatter
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galrenia.vr.R
import com.galrenia.vr.databinding.ActivitySmbBrowserBinding
import com.galrenia.vr.playback.PlayItem
import com.galrenia.vr.playback.PlaybackQueue
import com.galrenia.vr.smb.SmbCredentials
import com.galrenia.vr.smb.SmbEntry
import com.galrenia.vr.smb.SmbIntents
import com.galrenia.vr.smb.SmbManager
import com.galrenia.vr.util.QuotaGate
import com.galrenia.vr.util.SmbThumbCache
import java.text.DateFormat
import java.util.Date
import java.util.HashSet
import java.util.concurrent.Executors
import kotlin.jvm.internal.Ref

/**
 * SMB 文件浏览页：由 SmbIntents 的 extras（主机、共享、路径、账号）打开。
 * 共享为空时列出主机上的共享（隐藏管理共享）；进入共享后浏览文件夹、搜索、排序、缩略图，
 * 点视频把当前显示的视频作为播放列表交给播放页（经额度检查），并提供删除、重命名、移动、
 * 复制/剪切/粘贴、新建文件夹与多选批量操作。
 */
class SmbBrowserActivity : BaseActivity() {

    private lateinit var binding: ActivitySmbBrowserBinding
    private lateinit var adapter: SmbEntryAdapter
    /**
     * Results from the pool are posted here so every callback touches views on the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    private var host = ""
    /** 当前共享；空表示正在看共享列表。 */
    private var share = ""
    /** 当前目录，相对共享根目录；空表示共享根目录。 */
    private var currentPath = ""
    /**
     * Null when no user name was passed, in which case SmbManager calls receive null credentials.
     */
    private var credentials: SmbCredentials? = null
    /** 打开时没指定共享：可以从共享根目录返回共享列表。 */
    private var startedAtShareList = false

    /** 当前目录的全部条目（未过滤）。 */
    private val entries = ArrayList<SmbEntry>()
    /**
     * An index into SORT_LABELS that equals one of the SORT_ constants. The sort dialog uses it as
     * its checked item.
     */
    private var sortMode = SORT_NAME_ASC
    /** 加载序号：只接受最新一次加载的结果。 */
    private var loadSeq = 0

    private var multiSelect = false
    /**
     * Paths picked in multi-select, kept in click order. The set is cleared on every finished load
     * and every mode change.
     */
    private val selected = LinkedHashSet<String>()

    /** 剪贴板：复制或剪切的路径（同一共享内）。 */
    private val clipboard = ArrayList<String>()
    /**
     * The share the clipboard paths belong to. Paste and the paste buttons only act while the
     * browser is in that same share.
     */
    private var clipboardShare = ""
    /**
     * True when the clipboard holds a cut, so paste moves the items and then empties the
     * clipboard. A copy can be pasted repeatedly.
     */
    private var clipboardCut = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySmbBrowserBinding.inflate(layoutInflater)
        setContentView(binding.root)

        host = intent.getStringExtra(SmbIntents.EXTRA_HOST).orEmpty()
        share = intent.getStringExtra(SmbIntents.EXTRA_SHARE).orEmpty()
        // Slashes are trimmed from both ends so the path splits cleanly: "/a/b/" becomes "a/b".
        currentPath = intent.getStringExtra(SmbIntents.EXTRA_PATH).orEmpty().trim('/')
        val user = intent.getStringExtra(SmbIntents.EXTRA_USER).orEmpty()
        // An empty user means no credentials, even if a password extra was passed.
        credentials = if (user.isEmpty()) {
            null
        } else {
            SmbCredentials(
                user,
                intent.getStringExtra(SmbIntents.EXTRA_PASSWORD).orEmpty(),
                intent.getStringExtra(SmbIntents.EXTRA_DOMAIN).orEmpty(),
            )
        }
        // Recorded once at start: only a browser opened at the share list may return to it from a
        // share root.
        startedAtShareList = share.isEmpty()
        binding.tvTitle.text = host

        adapter = SmbEntryAdapter(this)
        binding.recyclerViewFiles.layoutManager = LinearLayoutManager(this)
        binding.recyclerViewFiles.adapter = adapter

        binding.btnBack.setOnClickListener { goUp() }
        binding.tvRefresh.setOnClickListener { load() }
        binding.tvSort.setOnClickListener { showSortDialog() }
        binding.tvPaste.setOnClickListener { paste() }
        binding.btnBottomPaste.setOnClickListener { paste() }
        binding.btnBottomNewFolder.setOnClickListener { showNewFolderDialog() }
        // Cancel on the bottom bar discards the clipboard without touching any files.
        binding.btnBottomCancel.setOnClickListener {
            clipboard.clear()
            updateBars()
        }
        binding.btnSearchClear.setOnClickListener { binding.etSearch.setText("") }
        binding.etSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            // Every text change refilters the entries already loaded; no new server request is
            // made.
            override fun afterTextChanged(s: Editable?) = showEntries()
        })
        binding.btnMultiSelectAll.setOnClickListener { selectAll() }
        // toList takes a copy because toClipboard leaves multi-select, which clears the selection
        // set.
        binding.btnMultiCopy.setOnClickListener { toClipboard(selected.toList(), cut = false) }
        binding.btnMultiCut.setOnClickListener { toClipboard(selected.toList(), cut = true) }
        binding.btnMultiDelete.setOnClickListener { confirmDelete(selected.toList()) }
        binding.btnMultiCancel.setOnClickListener { setMultiSelect(false) }
        load()
    }

    @Deprecated("Deprecated in Java")
    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        // Back first leaves multi-select and only navigates up when it is off.
        if (multiSelect) setMultiSelect(false) else goUp()
    }

    /** 返回上一级：子目录 → 父目录 → 共享根目录 → 共享列表（若从共享列表进来）→ 关闭。 */
    private fun goUp() {
        when {
            // substringBeforeLast with an empty default turns "a/b" into "a" and "a" into "",
            // which is the share root.
            share.isNotEmpty() && currentPath.isNotEmpty() -> currentPath = currentPath.substringBeforeLast('/', "")
            // At a share root, going back to the list is allowed only if the browser began there.
            // Otherwise the when falls through and the activity closes.
            share.isNotEmpty() && startedAtShareList -> share = ""
            else -> return finish()
        }
        // Clearing the search fires afterTextChanged, which refilters the old entries once before
        // load replaces them.
        binding.etSearch.setText("")
        load()
    }

    private fun open(entry: SmbEntry) {
        // At the share list an entry is a share, so its name becomes the share and the path
        // restarts at the root. Inside a share, the entry's own path is used.
        if (share.isEmpty()) {
            share = entry.name
            currentPath = ""
        } else {
            currentPath = entry.path
        }
        binding.etSearch.setText("")
        load()
    }

    /** 后台加载当前位置（共享列表或目录），结果回到主线程。 */
    fun load() {
        // Incrementing loadSeq invalidates any load still in flight. The location is copied to
        // locals so the background work lists the requested place even if share or currentPath
        // change meanwhile.
        val seq = ++loadSeq
        val atShare = share
        val atPath = currentPath
        binding.tvCurrentPath.text = displayPath(atShare, atPath)
        binding.progressBar.visibility = View.VISIBLE
        binding.tvEmpty.visibility = View.GONE
        updateBars()
        runInBackground({
            // Shares are deduplicated by the ShareNameIdentity key and wrapped as SmbEntry objects
            // with an empty path; open later takes their name as the share.
            if (atShare.isEmpty()) {
                SmbManager.listShares(host, credentials).distinctBy(ShareNameIdentity)
                    .map { SmbEntry(it, "", true) }
            } else {
                SmbManager.listDirectory(host, atShare, atPath, credentials)
            }
        }) { result, error ->
            if (seq != loadSeq) return@runInBackground
            binding.progressBar.visibility = View.GONE
            entries.clear()
            // On failure the list is left empty and the error is shown. The selection is reset
            // either way, because old paths may no longer match.
            if (result != null) {
                entries.addAll(result)
            } else {
                toast(error)
            }
            selected.clear()
            showEntries()
        }
    }

    /** 搜索过滤 + 排序后交给列表显示。 */
    private fun showEntries() {
        val query = binding.etSearch.text.toString().trim()
        // An empty query matches everything. Otherwise a case-insensitive substring test on the
        // name is used, so "VR" matches "my_vr_clip.mp4".
        val match: (SmbEntry) -> Boolean = if (query.isEmpty()) {
            AlwaysTrueEntry
        } else {
            { it.name.contains(query, ignoreCase = true) }
        }
        val shown = entries.filter(match).sortedWith(comparator())
        adapter.submit(shown)
        // The empty hint is held back while the spinner shows, so a running load or operation does
        // not flash "empty".
        binding.tvEmpty.visibility = if (shown.isEmpty() && binding.progressBar.visibility != View.VISIBLE) View.VISIBLE else View.GONE
        // The hint text tells an empty folder apart from a search with no hits.
        binding.tvEmpty.setText(if (query.isEmpty()) R.string.l18n_folder_empty else R.string.search_no_result)
    }

    /** 文件夹在前，其次视频、VR 视频，再按所选方式排序。 */
    private fun comparator(): Comparator<SmbEntry> {
        // Three descending group keys come first, so the chosen mode below only orders entries
        // within the same group.
        val base = compareByDescending(SortDirectoryKey).thenByDescending(SortVideoKey).thenByDescending(SortVrVideoKey)
        return when (sortMode) {
            SORT_NAME_DESC -> base.thenByDescending(SortNameKey)
            SORT_SIZE_DESC -> base.thenByDescending(SortSizeKey)
            SORT_SIZE_ASC -> base.thenBy(SortSizeKey)
            SORT_DATE_DESC -> base.thenByDescending(SortModifiedKey)
            SORT_DATE_ASC -> base.thenBy(SortModifiedKey)
            else -> base.thenBy(SortNameKey)
        }
    }

    private fun showSortDialog() {
        val labels = SORT_LABELS.map { getString(it) }.toTypedArray()
        AlertDialog.Builder(this)
            .setTitle(R.string.smb_sort)
            .setSingleChoiceItems(labels, sortMode) { dialog, which ->
                sortMode = which
                // Only re-sorts the loaded entries; nothing is fetched.
                showEntries()
                dialog.dismiss()
            }
            .show()
    }

    private fun displayPath(atShare: String, atPath: String): String =
        if (atShare.isEmpty()) "smb://$host/" else "smb://$host/$atShare/" + atPath

    fun onEntryClick(entry: SmbEntry) {
        when {
            // In multi-select inside a share, taps only toggle the selection. At the share list
            // they still navigate.
            multiSelect && share.isNotEmpty() -> toggleSelected(entry)
            entry.isDirectory -> open(entry)
            entry.isVideo -> play(entry)
            else -> Toast.makeText(this, R.string.smb_not_a_video, Toast.LENGTH_SHORT).show()
        }
    }

    /** 当前显示的视频成为播放列表，带上账号；经额度检查后打开播放页。 */
    private fun play(entry: SmbEntry) {
        // The playlist is the videos currently shown, so the search and the sort shape it, and the
        // tapped video's position becomes the start index.
        val videos = adapter.items.filter { it.isVideo }
        val list = videos.map { PlayItem(SmbManager.buildSmbUri(host, share, it.path), it.name, host, share, it.path) }
        // A miss from indexOf (-1) is clamped to 0, so the first shown video is used.
        val index = videos.indexOf(entry).coerceAtLeast(0)
        val c = credentials
        // Credentials travel with the playlist through PlaybackQueue. An anonymous browser passes
        // an empty Credentials().
        PlaybackQueue.setPlaylist(
            list,
            index,
            if (c == null) PlaybackQueue.Credentials() else PlaybackQueue.Credentials(c.user, c.password, c.domain),
        )
        val intent = Intent(this, PlayerActivity::class.java)
            .putExtra(SmbIntents.EXTRA_VIDEO_URI, list[index].uri)
            .putExtra(SmbIntents.EXTRA_VIDEO_TITLE, entry.name)
        // The player intent is handed to QuotaGate rather than started directly, so the quota
        // check decides what opens.
        QuotaGate.startPlayerOrPrompt(this, intent)
    }

    /** 长按：单项操作菜单。 */
    fun onEntryLongClick(entry: SmbEntry) {
        // There are no item actions at the share list or while multi-selecting.
        if (share.isEmpty() || multiSelect) return
        // Labels and actions are kept in pairs so the clicked row's index runs the matching
        // action.
        val actions = listOf(
            R.string.smb_rename to { showRenameDialog(entry) },
            R.string.smb_delete to { confirmDelete(listOf(entry.path)) },
            R.string.smb_move to { showMoveTargetDialog(listOf(entry.path)) },
            R.string.smb_copy to { toClipboard(listOf(entry.path), cut = false) },
            R.string.smb_cut to { toClipboard(listOf(entry.path), cut = true) },
            R.string.smb_multi_select to {
                // Entering multi-select clears the set, so the pressed entry is toggled in
                // afterwards as the first pick.
                setMultiSelect(true)
                toggleSelected(entry)
            },
        )
        AlertDialog.Builder(this)
            .setTitle(entry.name)
            .setItems(actions.map { getString(it.first) }.toTypedArray()) { _, which -> actions[which].second() }
            .show()
    }

    private fun setMultiSelect(on: Boolean) {
        multiSelect = on
        selected.clear()
        updateBars()
        // Redraws all rows so their backgrounds follow isSelected.
        adapter.notifyDataSetChanged()
    }

    private fun toggleSelected(entry: SmbEntry) {
        // remove returns false when the path is absent, so one call toggles: present paths are
        // removed and absent ones added.
        if (!selected.remove(entry.path)) selected.add(entry.path)
        updateBars()
        adapter.notifyDataSetChanged()
    }

    /** 全选当前显示的条目；已全选时取消全选。 */
    private fun selectAll() {
        // Only the shown, filtered entries are considered. If all of them are already picked, the
        // whole selection is cleared, including picks hidden by the search.
        val paths = adapter.items.map { it.path }
        if (selected.containsAll(paths)) selected.clear() else selected.addAll(paths)
        updateBars()
        adapter.notifyDataSetChanged()
    }

    /**
     * Always false outside multi-select, so leftover paths never highlight rows.
     */
    fun isSelected(entry: SmbEntry): Boolean = multiSelect && entry.path in selected

    private fun updateBars() {
        binding.multiSelectBar.visibility = if (multiSelect) View.VISIBLE else View.GONE
        binding.btnMultiSelectAll.text = getString(R.string.smb_select_all_fmt, selected.size)
        val inShare = share.isNotEmpty()
        // The clipboard only counts in the share where it was filled. In another share the paste
        // controls stay hidden, but the clipboard is kept.
        val hasClip = clipboard.isNotEmpty() && clipboardShare == share
        // The bottom bar is hidden at the share list and during multi-select, which has its own
        // bar.
        binding.bottomActionBar.visibility = if (inShare && !multiSelect) View.VISIBLE else View.GONE
        binding.btnBottomPaste.visibility = if (hasClip) View.VISIBLE else View.GONE
        binding.btnBottomCancel.visibility = if (hasClip) View.VISIBLE else View.GONE
        binding.tvPaste.visibility = if (hasClip && !multiSelect) View.VISIBLE else View.GONE
    }

    private fun toClipboard(paths: List<String>, cut: Boolean) {
        if (paths.isEmpty()) return
        clipboard.clear()
        clipboard.addAll(paths)
        clipboardShare = share
        clipboardCut = cut
        // Leaving multi-select clears the selection, which is why callers pass in a copy.
        if (multiSelect) setMultiSelect(false)
        Toast.makeText(this, getString(R.string.smb_clipboard_fmt, paths.size), Toast.LENGTH_SHORT).show()
        updateBars()
    }

    /** 粘贴到当前目录：复制或移动（剪切）；同名等错误逐项提示。 */
    private fun paste() {
        // The same share guard as in updateBars, because every SmbManager operation takes a single
        // share.
        if (clipboard.isEmpty() || clipboardShare != share) return
        // The clipboard contents, mode, destination and share are captured now, so later
        // navigation does not change the work already queued.
        val paths = clipboard.toList()
        val cut = clipboardCut
        val dest = currentPath
        val atShare = share
        runOperation({
            // Each path is tried on its own, so one failure does not stop the rest. The result
            // holds null for a success or a message for a failure, in input order. A missing
            // message becomes "", which still counts as a failure.
            paths.map { path ->
                try {
                    if (cut) {
                        SmbManager.move(host, atShare, path, dest, credentials)
                    } else {
                        SmbManager.copy(host, atShare, path, dest, credentials)
                    }
                    null
                } catch (e: Exception) {
                    e.message ?: ""
                }
            }
        }) { errors ->
            if (cut) clipboard.clear()
            reportBatch(paths.size, errors)
        }
    }

    private fun showNewFolderDialog() {
        val input = EditText(this)
        AlertDialog.Builder(this)
            .setTitle(R.string.smb_new_folder)
            .setView(input)
            .setPositiveButton(R.string.common_confirm) { _, _ ->
                val name = input.text.toString()
                // The parent folder is captured when confirm is pressed, not when the dialog
                // opened.
                val parent = currentPath
                // runOperation shows any error and reloads. On success the list is simply reloaded
                // to show the new folder.
                runOperation({ SmbManager.createDirectory(host, share, parent, name, credentials) }) {
                    load()
                }
            }
            .setNegativeButton(R.string.common_cancel, null)
            .show()
    }

    private fun showRenameDialog(entry: SmbEntry) {
        val input = EditText(this).apply { setText(entry.name) }
        AlertDialog.Builder(this)
            .setTitle(R.string.smb_rename)
            .setView(input)
            .setPositiveButton(R.string.common_confirm) { _, _ ->
                val name = input.text.toString()
                // The same flow as the new-folder dialog: an error is shown and the list reloaded,
                // and success reloads.
                runOperation({ SmbManager.rename(host, share, entry.path, name, credentials) }) {
                    load()
                }
            }
            .setNegativeButton(R.string.common_cancel, null)
            .show()
    }

    private fun confirmDelete(paths: List<String>) {
        // An empty list shows no dialog.
        if (paths.isEmpty()) return
        AlertDialog.Builder(this)
            .setTitle(R.string.smb_delete)
            .setMessage(getString(R.string.smb_delete_confirm_fmt, paths.size))
            .setPositiveButton(R.string.common_confirm) { _, _ -> deletePaths(paths) }
            .setNegativeButton(R.string.common_cancel, null)
            .show()
    }

    /** 逐项删除；删掉的项直接从列表去掉，不重新加载。 */
    private fun deletePaths(paths: List<String>) {
        val atShare = share
        runOperation({
            paths.map { path ->
                try {
                    SmbManager.delete(host, atShare, path, credentials)
                    null
                } catch (e: Exception) {
                    e.message ?: ""
                }
            }
        }) { errors ->
            val removed = HashSet<String>()
            paths.forEachIndexed { i, path -> if (errors[i] == null) removed.add(path) }
            // Removed paths are dropped from the raw entries, from the clipboard if it belongs to
            // this share, and from the shown list. This way no stale row remains before
            // reportBatch reloads.
            entries.removeAll(RemovedEntryFilter(removed))
            if (clipboardShare == atShare) clipboard.removeAll(RemovedPathCheck(removed))
            if (multiSelect) setMultiSelect(false)
            adapter.submit(adapter.items.filterNot(RemovedEntryCheck(removed)))
            showEntries()
            reportBatch(paths.size, errors)
        }
    }

    /** 批量结果：全部成功提示完成，否则显示第一条错误及失败数。 */
    private fun reportBatch(total: Int, errors: List<String?>) {
        // For example, 5 paths with 2 failures show the batch message with 2, 5 and the first
        // error text. A single path shows its error alone.
        val failed = errors.filterNotNull()
        when {
            failed.isEmpty() -> Toast.makeText(this, R.string.smb_done, Toast.LENGTH_SHORT).show()
            total == 1 -> toast(failed[0])
            else -> toast(getString(R.string.smb_batch_failed_fmt, failed.size, total, failed[0]))
        }
        // Every batch ends with a reload so the listing matches the server after a partial
        // success.
        load()
    }

    /** 移动目标对话框：逐级浏览文件夹，点“移到这里”把 [paths] 移入所选文件夹。 */
    private fun showMoveTargetDialog(paths: List<String>) {
        val pad = dp(16)
        val pathView = TextView(this).apply { setPadding(pad, pad / 2, pad, pad / 2) }
        val progress = ProgressBar(this)
        val listContainer = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        val content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(pathView)
            addView(progress)
            addView(ScrollView(context).apply { addView(listContainer) }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(320)))
        }
        // Ref cells are mutable holders shared by this method, the button listener and each folder
        // load. A folder click can therefore update the target, the loading flag and the request
        // counter seen by all of them.
        val targetPath = Ref.ObjectRef<String>().apply { element = currentPath }
        val loading = Ref.BooleanRef()
        val requestSeq = Ref.IntRef()
        // Stored on the activity so loadMoveTargetDir can leave the moved items out of the target
        // list.
        moving = paths.toHashSet()
        val dialog = AlertDialog.Builder(this)
            .setTitle(R.string.smb_move_to)
            .setView(content)
            .setPositiveButton(R.string.smb_move_here, null)
            .setNegativeButton(R.string.common_cancel, null)
            .create()
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                // Taps are ignored while a folder is still loading. targetPath only changes after
                // a successful listing, so the move always goes to the folder that is displayed.
                if (loading.element) return@setOnClickListener
                dialog.dismiss()
                moveInto(paths, targetPath.element)
            }
        }
        dialog.show()
        // Browsing starts in the directory currently open in the main list.
        loadMoveTargetDir(targetPath, loading, requestSeq, progress, listContainer, this, pathView, dialog, currentPath)
    }

    /** 正在移动的路径：移动目标列表里不显示它们（不能移进自己）。 */
    private var moving: HashSet<String> = HashSet()

    /**
     * Collects errors per path, as paste does. reportBatch then reloads to show the result.
     */
    private fun moveInto(paths: List<String>, dest: String) {
        val atShare = share
        runOperation({
            paths.map { path ->
                try {
                    SmbManager.move(host, atShare, path, dest, credentials)
                    null
                } catch (e: Exception) {
                    e.message ?: ""
                }
            }
        }) { errors -> reportBatch(paths.size, errors) }
    }

    /** 后台执行文件操作；失败时提示异常里的文案。 */
    private fun <T> runOperation(work: () -> T, done: (T) -> Unit) {
        binding.progressBar.visibility = View.VISIBLE
        runInBackground(work) { result, error ->
            binding.progressBar.visibility = View.GONE
            // Work that catches its own per-path errors never reaches this branch. Single
            // operations that throw show the message and reload.
            if (error != null) {
                toast(error)
                load()
            } else {
                @Suppress("UNCHECKED_CAST")
                done(result as T)
            }
        }
    }

    /**
     * Work runs on the shared pool. The outcome is a pair of value or exception, posted to the
     * main looper and dropped if the activity has been destroyed by then.
     */
    private fun <T> runInBackground(work: () -> T, done: (T?, Exception?) -> Unit) {
        executor.execute {
            val outcome: Pair<T?, Exception?> = try {
                // Only Exception is caught, so an Error thrown by work is not turned into a
                // callback.
                work() to null
            } catch (e: Exception) {
                null to e
            }
            mainHandler.post {
                if (!isDestroyed) done(outcome.first, outcome.second)
            }
        }
    }

    private fun toast(error: Exception?) = toast(error?.message)

    private fun toast(message: String?) {
        // A null or blank message falls back to the generic unknown-error string.
        Toast.makeText(this, message?.takeIf { it.isNotBlank() } ?: getString(R.string.l18n_unknown_error), Toast.LENGTH_LONG).show()
    }

    /**
     * Converts dp to pixels and truncates: 16 dp at a density of 2.625 gives 42.
     */
    private fun dp(value: Int): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value.toFloat(), resources.displayMetrics).toInt()

    /** 文件列表适配器：图标（文件夹/视频/图片缩略图）、名称、大小与修改时间，多选时高亮。 */
    class SmbEntryAdapter(private val activity: SmbBrowserActivity) : RecyclerView.Adapter<SmbEntryAdapter.EntryViewHolder>() {

        // Exactly the filtered and sorted list on screen. play, selectAll and deletePaths read it.
        var items: List<SmbEntry> = emptyList()
            private set

        fun submit(list: List<SmbEntry>) {
            // Replaces the list wholesale and redraws every row; no diffing is done.
            items = list
            notifyDataSetChanged()
        }

        class EntryViewHolder(view: LinearLayout, val icon: ImageView, val name: TextView, val info: TextView) :
            RecyclerView.ViewHolder(view) {
            /** 正在加载缩略图的视频条目；加载失败时清空。 */
            var pendingVideoEntry: SmbEntry? = null
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EntryViewHolder {
            // Icons are a 48 dp square, the same size later requested from the thumbnail cache.
            val size = activity.dp(48)
            val icon = ImageView(activity).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
            val name = TextView(activity).apply {
                setTextColor(ContextCompat.getColor(activity, R.color.text_primary))
                textSize = 15f
                setSingleLine()
            }
            val info = TextView(activity).apply {
                setTextColor(ContextCompat.getColor(activity, R.color.text_secondary))
                textSize = 12f
            }
            val texts = LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(activity.dp(12), 0, 0, 0)
                addView(name)
                addView(info)
            }
            val row = LinearLayout(activity).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(0, activity.dp(6), 0, activity.dp(6))
                layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                addView(icon, LinearLayout.LayoutParams(size, size))
                addView(texts, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            }
            return EntryViewHolder(row, icon, name, info)
        }

        override fun getItemCount(): Int = items.size

        override fun onBindViewHolder(holder: EntryViewHolder, position: Int) {
            val entry = items[position]
            holder.name.text = entry.name
            // Folders show a label only. Files show their formatted size and a short date-time
            // built from lastModified as epoch milliseconds.
            holder.info.text = when {
                entry.isDirectory -> activity.getString(R.string.l18n_folder)
                else -> activity.getString(
                    R.string.smb_file_info_fmt,
                    Formatter.formatFileSize(activity, entry.size),
                    DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date(entry.lastModified)),
                )
            }
            holder.itemView.setBackgroundColor(
                if (activity.isSelected(entry)) ContextCompat.getColor(activity, R.color.bg_card_pressed) else 0,
            )
            // Listeners are set again on every bind because the holder is reused for other
            // entries.
            holder.itemView.setOnClickListener { activity.onEntryClick(entry) }
            holder.itemView.setOnLongClickListener {
                activity.onEntryLongClick(entry)
                true
            }
            bindIcon(holder, entry)
        }

        private fun bindIcon(holder: EntryViewHolder, entry: SmbEntry) {
            // A placeholder icon is set first so a recycled row never keeps another entry's
            // thumbnail.
            holder.icon.setImageResource(
                when {
                    entry.isDirectory -> R.drawable.ic_folder
                    entry.isVideo -> R.drawable.ic_play
                    else -> R.drawable.bg_icon_circle
                },
            )
            // The tag and the pending entry are reset before any new load starts. The tag then
            // holds the share/path key of the entry this row now shows, which is also handed to
            // the load callback.
            holder.icon.tag = null
            holder.pendingVideoEntry = null
            if (entry.isDirectory) return
            val px = activity.dp(48)
            // The key joins share and path, for example "media/movies/a.mp4".
            val key = "${activity.share}/${entry.path}"
            if (entry.isVideo) {
                holder.icon.tag = key
                holder.pendingVideoEntry = entry
                // Size and lastModified are passed to the cache along with the location.
                SmbThumbCache.loadVideo(
                    activity, activity.host, activity.share, entry.path, entry.size, entry.lastModified,
                    activity.credentials, px, VideoThumbnailLoaded(holder, key, this),
                )
            } else if (entry.name.substringAfterLast('.', "").lowercase() in IMAGE_EXTENSIONS) {
                holder.icon.tag = key
                SmbThumbCache.load(
                    activity, activity.host, activity.share, entry.path, entry.size, entry.lastModified,
                    activity.credentials, px, ThumbnailLoaded(holder, key, this),
                )
            }
        }

        fun applyThumbnail(holder: EntryViewHolder, bitmap: Bitmap) {
            // Shows the bitmap and marks the row as no longer waiting for a video thumbnail.
            holder.icon.setImageBitmap(bitmap)
            holder.pendingVideoEntry = null
        }
    }

    companion object {
        /**
         * These values double as positions in SORT_LABELS and in the sort dialog, so the two
         * orders must match.
         */
        private const val SORT_NAME_ASC = 0
        private const val SORT_NAME_DESC = 1
        private const val SORT_SIZE_DESC = 2
        private const val SORT_SIZE_ASC = 3
        private const val SORT_DATE_DESC = 4
        private const val SORT_DATE_ASC = 5
        private val SORT_LABELS = listOf(
            R.string.settings_sort_name_asc,
            R.string.settings_sort_name_desc,
            R.string.settings_sort_size_desc,
            R.string.settings_sort_size_asc,
            R.string.settings_sort_date_desc,
            R.string.settings_sort_date_asc,
        )
        private val IMAGE_EXTENSIONS = setOf("jpg", "jpeg", "png", "webp", "bmp", "gif", "heic", "tif", "tiff")
        /**
         * One pool is shared by every browser instance: two daemon threads, which do not keep the
         * process alive.
         */
        private val executor = Executors.newFixedThreadPool(2) { r -> Thread(r, "SmbBrowser").apply { isDaemon = true } }

        /**
         * 移动目标对话框加载 [path] 下的文件夹：旧请求的结果按 [requestSeq] 丢弃；
         * 列表里有“上一级”（[LoadParentDir]）与各子文件夹（[LoadEntryDir]），正在移动的项不列出。
         */
        @JvmStatic
        fun loadMoveTargetDir(
            targetPath: Ref.ObjectRef<String>,
            loading: Ref.BooleanRef,
            requestSeq: Ref.IntRef,
            progress: ProgressBar,
            listContainer: LinearLayout,
            activity: SmbBrowserActivity,
            pathView: TextView,
            dialog: AlertDialog,
            path: String,
        ) {
            // Incrementing the counter makes the reply of any earlier folder request in this
            // dialog be ignored.
            val seq = ++requestSeq.element
            loading.element = true
            progress.visibility = View.VISIBLE
            // Reads the set stored when the dialog opened.
            val moving = activity.moving
            activity.runInBackground({
                SmbManager.listDirectory(activity.host, activity.share, path, activity.credentials)
            }) { result, error ->
                if (seq != requestSeq.element || !dialog.isShowing) return@runInBackground
                loading.element = false
                progress.visibility = View.GONE
                // On error the path and list stay at the last good folder, so "move here" still
                // targets that folder.
                if (result == null) {
                    activity.toast(error)
                    return@runInBackground
                }
                // targetPath changes only here, after the listing succeeded.
                targetPath.element = path
                pathView.text = activity.displayPath(activity.share, path)
                listContainer.removeAllViews()
                val pad = activity.dp(12)
                fun row(text: String, onClick: () -> Unit) = listContainer.addView(
                    TextView(activity).apply {
                        this.text = text
                        setPadding(pad, pad, pad, pad)
                        setOnClickListener { onClick() }
                    },
                )
                // There is no parent row at the share root.
                if (path.isNotEmpty()) {
                    row(activity.getString(R.string.smb_parent_folder), LoadParentDir(path, targetPath, loading, requestSeq, progress, listContainer, activity, pathView, dialog))
                }
                // Directories whose path is being moved are left out, so a folder cannot be moved
                // into itself. An empty set skips the check.
                val excluded: (SmbEntry) -> Boolean = if (moving.isEmpty()) AlwaysFalseEntry else RemovedEntryCheck(moving)
                result.filter { it.isDirectory }.filterNot(excluded).sortedBy(FolderNameKey).forEach { dir ->
                    row(dir.name, LoadEntryDir(dir, targetPath, loading, requestSeq, progress, listContainer, activity, pathView, dialog))
                }
            }
        }
    }
}
