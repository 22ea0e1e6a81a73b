package com.galrenia.vr.ui

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.Toast

import androidx.documentfile.provider.DocumentFile

import com.galrenia.vr.R
import com.galrenia.vr.databinding.ActivityOtgBinding
import com.galrenia.vr.playback.PlayItem
import com.galrenia.vr.playback.PlaybackQueue
import com.galrenia.vr.util.QuotaGate
import com.galrenia.vr.util.SortDialog
import com.galrenia.vr.util.SortOrder
import com.galrenia.vr.util.TifVipGate
import com.galrenia.vr.util.VideoSort
import com.galrenia.vr.util.VideoSortMode

import kotlin.collections.ArrayDeque

class OtgActivity : BaseActivity() {

    /**
     * VOLUME and SAVED rows lead to a storage location; the other kinds are entries inside a
     * folder.
     */
    private enum class RowKind { VOLUME, SAVED, FOLDER, VIDEO, IMAGE, FILE }

    private val rows: MutableList<OtgRow> = mutableListOf()

    // 当前显示中的行；视频播放列表取自这里。
    private val shownRows: MutableList<OtgRow> = mutableListOf()

    private lateinit var binding: ActivityOtgBinding
    private var browserMode: Boolean = false
    private var currentDir: DocumentFile? = null
    private var fileOpRunning: Boolean = false

    // 后台加载结果只在令牌仍一致时才应用到界面。
    @Volatile
    private var loadToken: Int = 0
    private var multiSelectMode: Boolean = false
    private var savedTreeUri: Uri? = null
    private var showRestoredHintOnNextLoad: Boolean = false

    private val dirStack = ArrayDeque<DocumentFile>()  // 当前目录的祖先链（不含当前）
    private var currentPathText: String = ""

    // 进入子文件夹前的滚动位置栈（按目录深度存一个）。
    private val dirScrollStack = ArrayDeque<ScrollPosition>()

    companion object {
        // Runs off the UI thread and touches views only inside runOnUiThread. The token and scroll
        // position are captured when the load starts.
        private fun loadDirectoryInBackground(
            dir: DocumentFile,
            activity: OtgActivity,
            sortMode: VideoSortMode,
            forceApplySort: Boolean,
            sortOrder: SortOrder,
            chain: List<DocumentFile>,
            token: Int,
            position: ScrollPosition?
        ) {
            // Any exception while listing or sorting becomes a Failure, so the UI block always
            // runs and hides the progress bar.
            val result: LoadResult = try {
                    val nameCache = HashMap<DocumentFile, String>()
                    fun cachedNameOf(file: DocumentFile): String =
                        nameCache.getOrPut(file) { activity.nameSafe(file) }

                    val children = dir.listFiles().toList()
                        .map { file ->
                            val name = cachedNameOf(file)
                            val isDir = activity.isDirectorySafe(file)
                            // Order matters: a directory is always FOLDER, and a name matching
                            // both checks is classed VIDEO before IMAGE.
                            val kind = when {
                                isDir -> RowKind.FOLDER
                                activity.isVideoFile(file, name) -> RowKind.VIDEO
                                activity.isImageFile(file, name) -> RowKind.IMAGE
                                else -> RowKind.FILE
                            }
                            // Folders record 0 bytes; lengthSafe is only called for
                            // non-directories.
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
                    val sorted = VideoSort.sort(
                        children, sortMode, forceApplySort,
                        { it.displayName }, { it.lastModifiedMs }, { it.sizeBytes },
                        { it.kind == RowKind.FOLDER }, { it.kind == RowKind.VIDEO }, { it.kind == RowKind.IMAGE },
                        sortOrder
                    )
                    // Both branches build the path text, so the path label updates even when
                    // listing fails.
                    LoadResult.Success(sorted, activity.buildPathText(chain))
                } catch (e: Exception) {
                    LoadResult.Failure(
                        e.message ?: activity.getString(R.string.l18n_unknown_error),
                        activity.buildPathText(chain)
                    )
                }

            activity.runOnUiThread {
                // Drops a stale result: the activity is gone, browser mode was left, or the token
                // no longer matches. This keeps an older listing from overwriting rows from a
                // later load.
                if (!activity.isUiAlive() || token != activity.loadToken || !activity.browserMode) {
                    return@runOnUiThread
                }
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
                        // The hint appears once. A failure leaves the flag set, so the next
                        // successful load still shows it.
                        activity.showRestoredHintOnNextLoad = false

                        activity.binding.tvPath.text = pathText
                        activity.currentPathText = pathText

                        // 更新行数据
                        activity.rows.clear()
                        activity.rows.addAll(result.rows)

                        // Runs after rows are replaced, so it checks the selection against the new
                        // listing.
                        activity.pruneSelection()

                        // 空状态
                        if (activity.rows.isEmpty()) {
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
                            // Posted so the restore runs after the list has laid out the new rows.
                            activity.binding.recyclerViewFiles.post {
                                activity.restoreScrollPosition(position)
                            }
                        } else {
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
                        activity.binding.tvEmpty.visibility = View.VISIBLE
                        activity.binding.tvEmpty.text = activity.getString(
                            R.string.l18n_read_folder_failed_fmt,
                            result.message
                        )
                        activity.applySearchFilter()

                        if (activity.multiSelectMode) {
                            // On failure the selection is only pruned in multi-select mode; the
                            // success branch always prunes.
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

    /** 拼路径文本，用于标题/面包屑。空列表返回空串。 */
    private fun buildPathText(chain: List<DocumentFile>): String {
        // Example: a chain of "A" then "B" gives "A › B".
        return if (chain.isEmpty()) "" else chain.joinToString(" › ") { nameSafe(it) }
    }

    private fun showSortDialog() {
        if (fileOpRunning) {
            Toast.makeText(this, getString(R.string.l18n_otg_ops_busy), Toast.LENGTH_SHORT).show()
            return
        }
        SortDialog.show(this) {
            // 当前在浏览文件夹时立即重排当前目录
            if (browserMode) {
                // forceApplySort makes the new order apply to the folder already on screen.
                currentDir?.let { loadDirectory(it, forceApplySort = true) }
            }
        }
    }

    private fun onRowClick(row: OtgRow) {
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
                    dirStack.addLast(it)
                    dirScrollStack.addLast(captureScrollPosition())
                }
                loadDirectory(doc)
            }
            RowKind.VIDEO -> playVideo(row)
            RowKind.IMAGE -> openImagePreview(row)
            RowKind.FILE -> Toast.makeText(this, getString(R.string.l18n_not_a_video), Toast.LENGTH_SHORT).show()
        }
    }

    private fun playVideo(clickedRow: OtgRow) {
        // Built from shownRows, so the playlist follows the active search filter. Videos without a
        // document are left out.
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

        // Matched by identity. If the clicked row is not found, playback starts at index 0.
        val index = shownRows.filter { it.kind == RowKind.VIDEO }.indexOfFirst { it === clickedRow }.coerceAtLeast(0)
        PlaybackQueue.setPlaylist(list, index)

        val doc = clickedRow.document ?: return
        val title = clickedRow.displayName.ifBlank { getString(R.string.l18n_video) }

        try {
            val intent = Intent(this, PlayerActivity::class.java).apply {
                putExtra("video_uri", doc.uri.toString())
                putExtra("extra_video_title", title)
                // Lets the player read the document URI.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            // QuotaGate may show a prompt instead of starting the player.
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
        if (fileOpRunning) return

        // Returns when the gate takes over the click, such as a TIFF for a non-VIP.
        if (TifVipGate.interceptIfNeeded(this, clickedRow.title)) {
            return
        }

        val isVip = TifVipGate.isVip(this)
        // Uses rows, not shownRows, so the preview covers every image in the folder regardless of
        // the search filter. Non-VIP users never get TIFF names in the list.
        val imageRows = rows
            .filter { it.kind == RowKind.IMAGE && it.document != null }
            .filter { isVip || !TifVipGate.isTiffName(it.displayName.ifBlank { it.title }) }

        if (imageRows.isEmpty()) {
            Toast.makeText(this, getString(R.string.l18n_otg_ops_no_images), Toast.LENGTH_SHORT).show()
            return
        }
        // imageRows already excludes null documents, so uris keeps the same order and length, and
        // index points at the same row.
        val index = imageRows.indexOfFirst { it === clickedRow }.coerceAtLeast(0)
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
                // Lets the preview read the image URIs.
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
}
