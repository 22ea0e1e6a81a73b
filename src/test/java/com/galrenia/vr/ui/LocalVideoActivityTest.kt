/*
 * Tests LocalVideoActivity end to end against the emulated storage root. Before each test the same
 * tree of sparse files is seeded, built so that only big.mp4, ok.mov and a/vr360_trip.mkv pass the
 * scan. Each test starts the activity, waits for the background scan to fill the list, then drives
 * one feature through LocalFilesTestSupport: the permission prompt, rescan, search, the sort
 * dialog, hand-off to playback, and file operations from the long-press menu, the action bar and
 * multi-select.
 */
package com.galrenia.vr.ui

import android.Manifest
import android.provider.Settings
import android.view.View
import android.widget.CheckBox
import android.widget.RadioButton
import com.galrenia.vr.R
import com.galrenia.vr.playback.PlaybackQueue
import com.galrenia.vr.settings.VrSettings
import com.galrenia.vr.ui.LocalFilesTestSupport.confirm
import com.galrenia.vr.ui.LocalFilesTestSupport.dialog
import com.galrenia.vr.ui.LocalFilesTestSupport.enter
import com.galrenia.vr.ui.LocalFilesTestSupport.file
import com.galrenia.vr.ui.LocalFilesTestSupport.find
import com.galrenia.vr.ui.LocalFilesTestSupport.idleUntil
import com.galrenia.vr.ui.LocalFilesTestSupport.menu
import com.galrenia.vr.ui.LocalFilesTestSupport.names
import com.galrenia.vr.ui.LocalFilesTestSupport.root
import com.galrenia.vr.ui.LocalFilesTestSupport.row
import com.galrenia.vr.ui.LocalFilesTestSupport.waitToast
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class LocalVideoActivityTest {

    @Before
    fun files() {
        // 扫描结果缓存在伴生对象里，跨测试保留；每个测试重新扫描。
        LocalVideoActivity::class.java.getDeclaredField("hasScanned").apply { isAccessible = true }.setBoolean(null, false)
        // At 7 MiB this file is above the threshold, so it is listed, unlike small.mp4.
        file("big.mp4", 7L * 1024 * 1024)
        file("small.mp4", 1024 * 1024)                 // 不超过 5MB
        file("notes.txt")                               // 扩展名不在列表中
        file("Android/data/skip.mp4")                   // 跳过的目录
        file("d1/d2/d3/d4/d5/d6/d7/d8/d9/deep.mp4")     // 超过深度
        // This file is one directory shallower than deep.mp4, which marks the depth limit: this
        // one is listed and deep.mp4 is not.
        file("d1/d2/d3/d4/d5/d6/d7/d8/ok.mov")
        // The name contains vr360, which is what puts it first while the VR-first option is on.
        file("a/vr360_trip.mkv")
    }

    /**
     * The activity started most recently; scanFinished waits on it.
     */
    private var last: LocalVideoActivity? = null

    private fun start(): Pair<LocalVideoActivity, RecyclerView> {
        val activity = Robolectric.buildActivity(LocalVideoActivity::class.java).setup().get()
        last = activity
        return activity to activity.requireViewById(R.id.recyclerViewVideos)
    }

    /** 扫描线程若拖到下个测试才读存储根目录，会把本测试的目录带过去：等它结束。 */
    @After
    fun scanFinished() {
        // The progress bar going to GONE is the sign that the scan has ended.
        last?.let { a -> idleUntil("scan finished") { a.requireViewById<View>(R.id.progressBar).visibility == View.GONE } }
    }

    private fun waitRows(rv: RecyclerView, n: Int) = idleUntil("$n rows") { rv.adapter!!.itemCount == n }

    @Test
    fun permissionFlowScanRescanAndSearch() {
        // Must run before the activity is built, so the first permission check fails and the
        // explanation dialog appears.
        LocalFilesTestSupport.denyAllFilesAccess()
        val controller = Robolectric.buildActivity(LocalVideoActivity::class.java).setup()
        val activity = controller.get()
        last = activity
        val rv = activity.requireViewById<RecyclerView>(R.id.recyclerViewVideos)
        confirm() // 说明框 → 去开启
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, shadowOf(activity).nextStartedActivity.action)
        // Nothing is scanned while access is missing.
        assertEquals(0, rv.adapter!!.itemCount)

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE)
        // Granting the permission alone changes nothing; pausing and resuming makes the activity
        // check again and start the scan.
        controller.pause().resume()
        waitRows(rv, 3)
        assertEquals(setOf("big.mp4", "ok.mov", "vr360_trip.mkv"), names(rv).toSet())
        // The toast is formatted with the counts 3 and 1 exactly as the activity formats it.
        waitToast(activity.getString(R.string.lops_scan_done_video_fmt, 3, 1))

        // The new file uses the default 6 MiB, which passes the threshold. The rescan card lists
        // it, so an explicit rescan ignores the cached result.
        file("a/new.webm")
        activity.requireViewById<View>(R.id.cardScanAll).performClick()
        waitRows(rv, 4)

        // Spaces around the query and its case do not matter.
        activity.requireViewById<android.widget.EditText>(R.id.etSearch).setText(" TRIP ")
        assertEquals(listOf("vr360_trip.mkv"), names(rv))
        activity.requireViewById<android.widget.EditText>(R.id.etSearch).setText("zzz")
        // A query with no match replaces the empty text with the no-result message.
        assertEquals(activity.getString(R.string.search_no_result), activity.requireViewById<android.widget.TextView>(R.id.tvEmpty).text.toString())
    }

    @Test
    fun sortThenPlayWithPlaylistAndThumbnailRequest() {
        val (activity, rv) = start()
        waitRows(rv, 3)
        // The 6 MiB vr360 file comes before the 7 MiB big.mp4 because the VR-first option is on by
        // default.
        assertEquals("vr360_trip.mkv", names(rv)[0]) // VR 置顶（默认开启）

        activity.requireViewById<View>(R.id.btnSort).performClick()
        val sortDialog = dialog()
        val content = sortDialog.window!!.decorView
        // Finds a radio button in the sort dialog by its label.
        fun radio(text: String) = LocalFilesTestSupport.findAll(content).filterIsInstance<RadioButton>().first { it.text == text }
        radio(activity.getString(R.string.common_size)).performClick()
        // 每组只有一项选中：方式「大小」与它的默认方向
        assertEquals(2, LocalFilesTestSupport.findAll(content).filterIsInstance<RadioButton>().count { it.isChecked })
        // The dialog's only checkbox is the VR-first option, and clicking it turns that option
        // off.
        find(content, CheckBox::class.java)!!.performClick()
        confirm()
        assertEquals("size", VrSettings.getSortMode(activity))
        assertEquals("desc", VrSettings.getSortOrder(activity))
        assertFalse(VrSettings.isVrFirstEnabled(activity))
        // With size descending and VR-first off, the 7 MiB file comes before the two 6 MiB ones.
        assertEquals("big.mp4", names(rv)[0])

        val icon = row(rv, "ok.mov").requireViewById<View>(android.R.id.icon)
        // The thumbnail view is tagged with the video's absolute path, which is how the test sees
        // the thumbnail request.
        assertEquals(File(root, "d1/d2/d3/d4/d5/d6/d7/d8/ok.mov").absolutePath, icon.tag)

        row(rv, "ok.mov").performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, intent.component!!.className)
        assertTrue(intent.getStringExtra("video_uri")!!.endsWith("/ok.mov"))
        // The playback queue holds every row in displayed order, and its current item is the row
        // that was clicked.
        assertEquals(names(rv), PlaybackQueue.items.map { it.title })
        assertEquals("ok.mov", PlaybackQueue.current()!!.title)

        activity.requireViewById<View>(R.id.cardChooseFolder).performClick()
        assertEquals(FolderBrowseActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun longPressMenuFileOperations() {
        val (activity, rv) = start()
        waitRows(rv, 3)
        fun longPress(name: String) = row(rv, name).performLongClick()
        fun op(name: String, label: Int) { longPress(name); menu(activity.getString(label)) }

        op("big.mp4", R.string.details_menu)
        // Polled rather than asserted once, waiting for the details dialog whose message contains
        // the file's full path.
        idleUntil("details") { dialog().findViewById<android.widget.TextView>(android.R.id.message)?.text?.contains(File(root, "big.mp4").path) == true }

        op("big.mp4", R.string.lops_rename); enter("movie.mp4")
        waitToast(activity.getString(R.string.lops_rename_success_fmt, "movie.mp4"))
        // The rename happens in place: the new name exists and the old one is gone.
        assertTrue(File(root, "movie.mp4").isFile && !File(root, "big.mp4").exists())

        // 复制 → 操作条粘贴到存储根目录；成功后剪贴板清空
        waitRows(rv, 3)
        // Copying puts the file on the clipboard and shows the action bar.
        op("vr360_trip.mkv", R.string.lops_copy)
        val bar = activity.requireViewById<View>(R.id.actionBar)
        assertEquals(View.VISIBLE, bar.visibility)
        // The bar's paste targets the storage root. The source under a/ remains, and the bar hides
        // once the clipboard is cleared.
        activity.requireViewById<View>(R.id.btnBarPaste).performClick()
        idleUntil("paste") { File(root, "vr360_trip.mkv").isFile && bar.visibility == View.GONE }
        assertTrue(File(root, "a/vr360_trip.mkv").isFile)

        // 剪切 → "+" 新建文件夹并把剪贴板粘贴进去
        waitRows(rv, 4)
        // Cutting movie.mp4 and pasting it into a new folder moves the file: it appears in moved/
        // and leaves the root.
        op("movie.mp4", R.string.lops_cut)
        activity.requireViewById<View>(R.id.btnBarNewFolder).performClick(); enter("moved")
        idleUntil("cut into new folder") { File(root, "moved/movie.mp4").isFile }
        idleUntil("clipboard cleared") { bar.visibility == View.GONE }
        assertFalse(File(root, "movie.mp4").exists())

        // 长按菜单粘贴：粘贴到被长按文件所在的文件夹
        waitRows(rv, 4)
        op("ok.mov", R.string.lops_copy)
        // Paste from the long-press menu targets the folder of the pressed file; movie.mp4 is now
        // in moved/, so ok.mov lands there.
        longPress("movie.mp4"); menu(activity.getString(R.string.lops_paste))
        waitToast(activity.getString(R.string.lops_paste_success_fmt, "ok.mov"))
        assertTrue(File(root, "moved/ok.mov").isFile)

        // Five rows: moved/movie.mp4, ok.mov twice and vr360_trip.mkv twice.
        waitRows(rv, 5)
        // Deleting asks for confirmation before the file is removed.
        op("movie.mp4", R.string.lops_delete); confirm()
        waitToast(activity.getString(R.string.lops_deleted_fmt, "movie.mp4"))
        assertFalse(File(root, "moved/movie.mp4").exists())
    }

    @Test
    fun multiSelectCopyCutAndDelete() {
        val (activity, rv) = start()
        waitRows(rv, 3)
        fun click(id: Int) = activity.requireViewById<View>(id).performClick()
        val info = activity.requireViewById<android.widget.TextView>(R.id.tvSelectionInfo)

        // Choosing multi-select from the long-press menu starts with the pressed row selected, so
        // clicking one more row gives a count of 2.
        row(rv, "big.mp4").performLongClick(); menu(activity.getString(R.string.lops_multi_select))
        row(rv, "ok.mov").performClick()
        assertEquals(activity.getString(R.string.lops_selected_count_fmt, 2), info.text.toString())
        click(R.id.btnSelCopy)
        // Choosing copy leaves selection mode and hands the selection to the clipboard bar.
        assertEquals(View.GONE, activity.requireViewById<View>(R.id.multiSelectBar).visibility)
        click(R.id.btnBarNewFolder); enter("both")
        // The counts 2 and 0 are formatted exactly as the activity formats the batch result.
        waitToast(activity.getString(R.string.lops_batch_paste_result_fmt, 2, 0))
        assertTrue(File(root, "both/big.mp4").isFile && File(root, "both/ok.mov").isFile)
        // A copy keeps the original in the root.
        assertTrue(File(root, "big.mp4").isFile)

        // Five rows: the three originals plus the two copies in both/.
        waitRows(rv, 5)
        row(rv, "vr360_trip.mkv").performLongClick(); menu(activity.getString(R.string.lops_multi_select))
        // Only a/vr360_trip.mkv is selected. Cut and bar paste move it to the root, so the count
        // is one.
        click(R.id.btnSelCut); click(R.id.btnBarPaste)
        waitToast(activity.getString(R.string.lops_batch_paste_result_fmt, 1, 0))
        assertTrue(File(root, "vr360_trip.mkv").isFile && !File(root, "a/vr360_trip.mkv").exists())

        waitRows(rv, 5)
        row(rv, "big.mp4").performLongClick(); menu(activity.getString(R.string.lops_multi_select))
        click(R.id.btnSelAll)
        // Select all covers every listed row (5), including the copies in both/.
        assertEquals(activity.getString(R.string.lops_selected_count_fmt, 5), info.text.toString())
        click(R.id.btnSelDelete); confirm()
        waitToast(activity.getString(R.string.lops_batch_delete_result_fmt, 5, 0))
        // After the batch delete the multi-select bar is hidden again.
        assertEquals(View.GONE, activity.requireViewById<View>(R.id.multiSelectBar).visibility)
        assertFalse(File(root, "both/big.mp4").exists() || File(root, "big.mp4").exists())
    }

    @Test
    fun badNamesAndExistingTargetChangeNothing() {
        val (activity, rv) = start()
        waitRows(rv, 3)
        row(rv, "big.mp4").performLongClick(); menu(activity.getString(R.string.lops_rename))
        // A name containing a path separator is rejected with the illegal-name toast.
        val renameDialog = enter("a/b.mp4")
        waitToast(activity.getString(R.string.lops_name_illegal))
        // A name of only spaces counts as empty. enter() fills the same dialog again because it
        // stays open after each rejection.
        enter("  ")
        waitToast(activity.getString(R.string.lops_name_empty))
        assertTrue(renameDialog.isShowing)
        renameDialog.dismiss()

        // Pre-creates a different file at the paste target, so pasting must refuse rather than
        // overwrite.
        File(root, "a/big.mp4").writeText("other")
        row(rv, "big.mp4").performLongClick(); menu(activity.getString(R.string.lops_copy))
        // Paste from the long-press menu on vr360_trip.mkv targets its folder a/, where big.mp4
        // now exists.
        row(rv, "vr360_trip.mkv").performLongClick(); menu(activity.getString(R.string.lops_paste))
        waitToast(activity.getString(R.string.lops_target_exists))
        assertEquals("other", File(root, "a/big.mp4").readText())
        // After the failed rename and paste, the root holds exactly the seeded entries, with no
        // leftover or partly written files.
        assertEquals(listOf("big.mp4", "Android", "a", "d1", "notes.txt", "small.mp4").sorted(), root.list()!!.sorted())
    }
}
