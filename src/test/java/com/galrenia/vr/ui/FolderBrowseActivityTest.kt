/*
 * Tests FolderBrowseActivity on the real file system under the shared root: browsing, sorting,
 * search, back handling, opening videos and images, and the VIP rule for TIFF. It also covers
 * thumbnails, file operations, the clipboard bar and multi-select. Listing and file work finish
 * asynchronously, so each step waits with waitDir, idleUntil or waitToast before it asserts
 * anything. Long-press menus are driven by their visible labels through `op`. VIP state is written
 * straight into the session preferences.
 */
package com.galrenia.vr.ui

import android.content.Context
import android.net.Uri
import android.view.View
import android.widget.RadioButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.galrenia.vr.R
import com.galrenia.vr.playback.PlaybackQueue
import com.galrenia.vr.ui.LocalFilesTestSupport.confirm
import com.galrenia.vr.ui.LocalFilesTestSupport.dialog
import com.galrenia.vr.ui.LocalFilesTestSupport.enter
import com.galrenia.vr.ui.LocalFilesTestSupport.file
import com.galrenia.vr.ui.LocalFilesTestSupport.idleUntil
import com.galrenia.vr.ui.LocalFilesTestSupport.menu
import com.galrenia.vr.ui.LocalFilesTestSupport.names
import com.galrenia.vr.ui.LocalFilesTestSupport.root
import com.galrenia.vr.ui.LocalFilesTestSupport.row
import com.galrenia.vr.ui.LocalFilesTestSupport.waitToast
import com.galrenia.vr.util.TiffThumbCache
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

@RunWith(RobolectricTestRunner::class)
class FolderBrowseActivityTest {

    private lateinit var activity: FolderBrowseActivity
    private lateinit var rv: RecyclerView

    /**
     * Runs the activity through its setup lifecycle and keeps its list view for the helpers below.
     */
    private fun start() {
        activity = Robolectric.buildActivity(FolderBrowseActivity::class.java).setup().get()
        rv = activity.requireViewById(R.id.recyclerFiles)
    }

    private fun path() = activity.requireViewById<TextView>(R.id.tvCurrentPath).text.toString()
    /**
     * A listing is done only when the path label shows the folder and the progress bar is hidden
     * again.
     */
    private fun waitDir(dir: File) = idleUntil("listing of $dir") {
        path() == activity.getString(R.string.l18n_current_path_fmt, dir.path) &&
            activity.requireViewById<View>(R.id.progressBar).visibility == View.GONE
    }
    /**
     * Clicking a folder row starts a new listing, so the helper waits for that folder.
     */
    private fun open(name: String, dir: File) { row(rv, name).performClick(); waitDir(dir) }
    private fun click(id: Int) = activity.requireViewById<View>(id).performClick()
    /**
     * Long-presses the row and picks the menu item by its label.
     */
    private fun op(name: String, label: Int) { row(rv, name).performLongClick(); menu(activity.getString(label)) }

    /** 2×2 灰度、不压缩的最小 TIFF。 */
    private fun tiff(path: String): File {
        // 126 bytes are used: an 8-byte header, a 2-byte entry count, nine 12-byte entries, a
        // 4-byte next-directory offset and 4 pixel bytes.
        val b = ByteBuffer.allocate(126).order(ByteOrder.LITTLE_ENDIAN)
        // The header is in little-endian byte order. The first directory starts at offset 8 and
        // has 9 entries.
        b.put("II".toByteArray()).putShort(42).putInt(8).putShort(9)
        // Each entry holds its value in 4 bytes with a count of 1. A type-3 value is a short
        // followed by a zero short of padding.
        fun entry(tag: Int, type: Int, value: Int) {
            b.putShort(tag.toShort()).putShort(type.toShort()).putInt(1)
            if (type == 3) b.putShort(value.toShort()).putShort(0) else b.putInt(value)
        }
        entry(256, 3, 2); entry(257, 3, 2); entry(258, 3, 8); entry(259, 3, 1); entry(262, 3, 1)
        // 122 is the byte position right after the header, the entries and the next-directory
        // offset, which is where the pixel bytes start.
        entry(273, 4, 122); entry(277, 3, 1); entry(278, 3, 2); entry(279, 4, 4)
        // A zero next-directory offset ends the file's directory list. Four bytes then follow, one
        // for each pixel of the 2×2 image.
        b.putInt(0).put(byteArrayOf(0, 80, -96, -1))
        return File(root, path).apply { parentFile!!.mkdirs(); writeBytes(b.array()) }
    }

    private fun setVip() {
        // commit writes synchronously, so the next click already sees the VIP session.
        activity.getSharedPreferences("user_session", Context.MODE_PRIVATE).edit()
            .putString("token", "t").putBoolean("vip_active", true).commit()
    }

    @Test
    fun browseUpBackSearchAndSort() {
        file("Movies/old.mp4", 10).setLastModified(1_000_000_000_000)
        // old.mp4 gets an earlier modification time than new.mp4, which makes the time sort
        // visible.
        file("Movies/new.mp4", 10).setLastModified(1_700_000_000_000)
        File(root, "Movies/sub").mkdirs()
        file("pic.png", 10); file("readme.txt", 10)
        start()
        waitDir(root)
        assertEquals(listOf("Movies", "pic.png"), names(rv)) // 有媒体时只列文件夹与媒体

        open("Movies", File(root, "Movies"))
        // Folders come first, then new.mp4 before old.mp4.
        assertEquals(listOf("sub", "new.mp4", "old.mp4"), names(rv))
        click(R.id.btnSort)
        LocalFilesTestSupport.findAll(dialog().window!!.decorView).filterIsInstance<RadioButton>()
            .first { it.text == activity.getString(R.string.common_modified_time) }.performClick()
        confirm()
        // The order stays the same after choosing modified time, because the newer file comes
        // first.
        assertEquals(listOf("sub", "new.mp4", "old.mp4"), names(rv))
        val desc = activity.getString(R.string.l18n_order_desc)
        waitToast(activity.getString(R.string.l18n_sort_finished_fmt, activity.getString(R.string.common_modified_time), desc))

        // The search ignores case.
        activity.requireViewById<android.widget.EditText>(R.id.etSearch).setText("OLD")
        assertEquals(listOf("old.mp4"), names(rv))
        // The first back press clears the search and the full list returns. The second back press
        // goes up a level.
        activity.onBackPressed() // 先清搜索
        assertEquals(3, names(rv).size)
        activity.onBackPressed() // 再回上一级
        waitDir(root)
        // At the root, the back button closes the screen.
        click(R.id.btnBack) // 根目录：关闭页面
        assertTrue(activity.isFinishing)
    }

    @Test
    fun playVideoOpenImagesAndTiffOnlyForVip() {
        file("clip.mp4", 10); file("b.mp4", 10); file("pic.png", 10); tiff("scan.tif")
        start()
        waitDir(root)
        row(rv, "clip.mp4").performClick()
        var intent = shadowOf(activity).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, intent.component!!.className)
        assertEquals(Uri.fromFile(File(root, "clip.mp4")).toString(), intent.getStringExtra("video_uri"))
        // The queue holds the folder's videos in list order, not just the clicked one.
        assertEquals(listOf("b.mp4", "clip.mp4"), PlaybackQueue.items.map { it.title })

        row(rv, "pic.png").performClick()
        intent = shadowOf(activity).nextStartedActivity
        assertEquals(ImagePreviewActivity::class.java.name, intent.component!!.className)
        // Without VIP, the TIFF is left out of the image list.
        assertEquals(listOf("pic.png"), intent.getStringArrayListExtra("extra_image_titles"))

        row(rv, "scan.tif").performClick()
        // Without VIP, opening the TIFF shows a dialog whose confirm button leads to VipActivity.
        assertEquals(activity.getString(R.string.tiff_vip_msg), dialog().findViewById<TextView>(android.R.id.message)!!.text.toString())
        confirm()
        assertEquals(VipActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

        setVip()
        row(rv, "scan.tif").performClick()
        intent = shadowOf(activity).nextStartedActivity
        assertEquals(listOf("pic.png", "scan.tif"), intent.getStringArrayListExtra("extra_image_titles"))
        // With VIP, the TIFF joins the image list, and the start index points at it.
        assertEquals(1, intent.getIntExtra("extra_start_index", -1))
    }

    @Test
    fun thumbnailsAndVipOnlyTiffPrefetch() {
        // A real PNG is written so that a thumbnail can actually be decoded.
        javax.imageio.ImageIO.write(java.awt.image.BufferedImage(8, 8, 1), "png", File(root, "pic.png"))
        // 20 个视频把 TIFF 行挤出屏幕，只有预取会去解码它。
        (10 until 30).forEach { file("many/v$it.mp4", 10) }
        val tif = Uri.fromFile(tiff("many/t.tif")).toString()
        start()
        waitDir(root)
        val icon = row(rv, "pic.png").requireViewById<View>(android.R.id.icon)
        idleUntil("image thumbnail") { icon.background == null }

        open("many", File(root, "many"))
        // The wait gives a prefetch time to run. Without VIP, the TIFF still has no cached
        // thumbnail.
        Thread.sleep(300); shadowOf(android.os.Looper.getMainLooper()).idle()
        assertNull(TiffThumbCache.cached(activity, tif))

        setVip()
        // Going back and opening the folder again lists it under the VIP session.
        activity.onBackPressed(); waitDir(root)
        open("many", File(root, "many"))
        idleUntil("tiff prefetch") { TiffThumbCache.cached(activity, tif) != null }
    }

    @Test
    fun fileOperationsAndMultiSelect() {
        file("Movies/clip.mp4", 10); file("pic.png", 10); File(root, "Other").mkdirs()
        start()
        waitDir(root)
        // The action bar is shown while something is on the clipboard.
        val bar = activity.requireViewById<View>(R.id.actionBar)

        op("pic.png", R.string.details_menu)
        // The details dialog shows the file's full path.
        idleUntil("details") { dialog().findViewById<TextView>(android.R.id.message)?.text?.contains(File(root, "pic.png").path) == true }
        op("pic.png", R.string.lops_rename); enter("photo.png")
        waitToast(activity.getString(R.string.lops_rename_success_fmt, "photo.png"))
        waitDir(root)

        op("photo.png", R.string.lops_copy)
        open("Other", File(root, "Other"))
        click(R.id.btnBarPaste)
        // After a copy is pasted, the source stays and the bar hides.
        idleUntil("copy") { File(root, "Other/photo.png").isFile && bar.visibility == View.GONE }

        activity.onBackPressed(); waitDir(root)
        op("photo.png", R.string.lops_cut)
        open("Movies", File(root, "Movies"))
        click(R.id.btnBarPaste)
        // A cut that is pasted removes the source.
        idleUntil("cut") { File(root, "Movies/photo.png").isFile && !File(root, "photo.png").exists() }
        idleUntil("clipboard cleared after cut") { bar.visibility == View.GONE }

        op("clip.mp4", R.string.lops_copy)
        // Making a new folder from the bar also pastes the copied clip into it.
        click(R.id.btnBarNewFolder); enter("New")
        waitToast(activity.getString(R.string.lops_paste_success_fmt, "clip.mp4"))
        assertTrue(File(root, "Movies/New/clip.mp4").isFile)

        waitDir(File(root, "Movies"))
        op("photo.png", R.string.lops_copy)
        // Pasting into the current folder, where photo.png already exists, is refused.
        op("clip.mp4", R.string.lops_paste) // 粘贴到当前文件夹：同名已存在
        waitToast(activity.getString(R.string.lops_target_exists))
        op("photo.png", R.string.lops_delete); confirm()
        waitToast(activity.getString(R.string.lops_deleted_fmt, "photo.png"))
        assertFalse(File(root, "Movies/photo.png").exists())

        waitDir(File(root, "Movies"))
        op("clip.mp4", R.string.lops_multi_select)
        // Select-all in Movies picks clip.mp4 and the New folder.
        click(R.id.btnSelAll); click(R.id.btnSelCut)
        activity.onBackPressed(); waitDir(root)
        open("Other", File(root, "Other"))
        click(R.id.btnBarPaste)
        // Both items move, so the result shows 2 succeeded and 0 failed.
        waitToast(activity.getString(R.string.lops_batch_paste_result_fmt, 2, 0))
        assertTrue(File(root, "Other/New/clip.mp4").isFile && File(root, "Other/clip.mp4").isFile)

        waitDir(File(root, "Other"))
        op("clip.mp4", R.string.lops_multi_select)
        // Other now holds photo.png, New and clip.mp4, so 3 items are deleted.
        click(R.id.btnSelAll); click(R.id.btnSelDelete); confirm()
        waitToast(activity.getString(R.string.lops_batch_delete_result_fmt, 3, 0))
        assertEquals(View.GONE, activity.requireViewById<View>(R.id.multiSelectBar).visibility)
        // Afterwards the folder is empty and the multi-select bar is hidden.
        assertEquals(0, File(root, "Other").list()!!.size)
    }
}
