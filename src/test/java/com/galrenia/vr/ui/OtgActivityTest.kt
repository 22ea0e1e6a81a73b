/*
 * Exercises OtgActivity end to end over a document provider backed by a temporary folder. The
 * tests cover USB support checks, volume authorization and restore, browsing, opening files, and
 * file operations. setUp creates the drive folder and installs the provider, which returns the
 * tree URI that pickDrive hands back as the folder picker's answer. File operations finish on a
 * background executor, so waitFor alternates main-looper idling with short sleeps until the UI
 * shows the result. Rows are found by their text1 title and menu items by position, so the helpers
 * depend on the activity's row layout and menu order.
 */
package com.galrenia.vr.ui

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.os.Process
import android.os.storage.StorageManager
import android.provider.Settings
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galrenia.vr.R
import com.galrenia.vr.playback.PlaybackQueue
import com.galrenia.vr.util.VideoSortMode
import java.io.File
import java.util.concurrent.CountDownLatch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.StorageVolumeBuilder

/** OTG 页：U 盘由 [UsbDriveProvider]（临时文件夹上的文档提供者）代替，其余走页面自己的代码。 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class OtgActivityTest {

    /**
     * A new folder for each test, removed by the rule afterwards.
     */
    @get:Rule
    val folder = TemporaryFolder()
    private lateinit var drive: File
    /**
     * The drive's tree URI, returned to the activity as if the user had picked it.
     */
    private lateinit var tree: Uri

    @Before
    fun setUp() {
        drive = folder.newFolder("USB")
        tree = UsbDriveProvider.install(drive)
    }

    /**
     * Creates parent folders and writes the given number of zero bytes; sizes set this way drive
     * the size sort in the browse test.
     */
    private fun file(path: String, bytes: Int = 1) = File(drive, path).apply { parentFile!!.mkdirs(); writeBytes(ByteArray(bytes)) }
    /**
     * Each call builds a new activity, so a later launch in the same test sees what an earlier one
     * persisted, such as the last tree.
     */
    private fun launch(): OtgActivity = Robolectric.buildActivity(OtgActivity::class.java).setup().get().also { idle() }
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun str(a: Activity, id: Int, vararg args: Any) = a.getString(id, *args)
    private fun text(a: Activity, id: Int) = a.requireViewById<TextView>(id).text.toString()
    /**
     * Idles after clicking, so the main-thread reaction has run before the click result is
     * returned.
     */
    private fun click(a: Activity, id: Int) = a.requireViewById<View>(id).performClick().also { idle() }

    /** 等后台操作（单线程执行器）做完并回到主线程。 */
    private fun waitFor(check: () -> Boolean) {
        // Up to 1000 rounds of idling, checking and a 10 ms sleep, about ten seconds in all. The
        // check runs right after the first idle, before any sleep.
        repeat(1000) { idle(); if (check()) return; Thread.sleep(10) }
        throw AssertionError("timed out")
    }

    private fun rowViews(a: OtgActivity): List<View> {
        val list = a.requireViewById<RecyclerView>(R.id.recyclerViewFiles)
        idle()
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    private fun titles(a: OtgActivity) = rowViews(a).map { it.requireViewById<TextView>(android.R.id.text1).text.toString() }
    private fun row(a: OtgActivity, title: String) = rowViews(a).first { it.requireViewById<TextView>(android.R.id.text1).text == title }
    private fun open(a: OtgActivity, title: String) { row(a, title).performClick(); idle() }

    /** 长按 [title]，点菜单第 [item] 项（0 多选, 1 详情, 2 重命名, 3 复制, 4 剪切, 5 删除, 6 粘贴, 7 取消剪贴板）。 */
    private fun menu(a: OtgActivity, title: String, item: Int) {
        row(a, title).performLongClick()
        // clickOnItem uses the position in the menu list, so the item numbers listed above must
        // follow the activity's menu order.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item)
        idle()
    }

    private fun dialogInput(text: String) {
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // Depth-first search returning the first EditText found in the dialog.
        fun find(v: View): EditText? = v as? EditText ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        find(dialog.window!!.decorView)!!.setText(text)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
    }

    /** 点「选择文件夹」，以 U 盘的目录树应答系统的树选择器。 */
    private fun pickDrive(a: OtgActivity, via: () -> Unit = { click(a, R.id.btnChooseFolder) }) {
        via()
        // The activity must have asked for a document tree; the reply returns the provider's tree
        // with RESULT_OK.
        val request = shadowOf(a).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, request.intent.action)
        shadowOf(a).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(tree))
        // tvPath showing the drive folder's name marks the tree as opened.
        waitFor { text(a, R.id.tvPath) == "USB" }
    }

    @Test
    fun otgCheckExplainsAndOpensSystemSettings() {
        var a = launch()
        // Without the USB host feature, the first launch shows the unsupported dialog.
        assertEquals(str(a, R.string.otg_check_unsupported_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        shadowOf(a.packageManager).setSystemFeature(PackageManager.FEATURE_USB_HOST, true)
        // With host support but the global usb_mass_storage_enabled setting at 0, the check
        // reports it as disabled, and its positive button opens the USB settings screen.
        Settings.Global.putInt(a.contentResolver, "usb_mass_storage_enabled", 0)
        a = launch()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(str(a, R.string.otg_check_disabled_title), shadowOf(dialog).title)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("android.settings.USB_SETTINGS", shadowOf(a).nextStartedActivity.action)
    }

    @Test
    fun storagePageAuthorizesVolumeKeepsGrantAndReopensLastTree() {
        file("clip.mp4")
        val app = RuntimeEnvironment.getApplication()
        // Registers a removable, mounted volume whose path is the drive folder, so the start page
        // lists it as one entry.
        shadowOf(app.getSystemService(StorageManager::class.java)).addStorageVolume(
            StorageVolumeBuilder("usb", drive, "SanDisk", Process.myUserHandle(), "mounted").setIsRemovable(true).build()
        )
        var a = launch()
        assertEquals(listOf("💾 SanDisk"), titles(a))
        // Opening the volume entry, instead of the choose-folder button, starts the tree picker.
        pickDrive(a) { open(a, "💾 SanDisk") }
        assertEquals(listOf("clip.mp4"), titles(a))
        // The read grant is persisted, which lets later launches reopen the tree without picking
        // it again.
        assertTrue(a.contentResolver.persistedUriPermissions.any { it.uri == tree && it.isReadPermission })

        click(a, R.id.tvReselect)
        // Reselecting lists a continue-last entry above the volume; opening it reopens the same
        // tree.
        assertEquals(listOf(str(a, R.string.l18n_otg_continue_last), "💾 SanDisk"), titles(a))
        open(a, str(a, R.string.l18n_otg_continue_last))
        waitFor { titles(a) == listOf("clip.mp4") }

        a = launch()
        // A new activity restores the last tree on its own and shows the restored hint in tvPath.
        waitFor { text(a, R.id.tvPath) == str(a, R.string.l18n_otg_restored_hint_fmt, "USB") }
        assertEquals(listOf("clip.mp4"), titles(a))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun browsesWithPathBackScrollMemorySearchSortAndThumbnails() {
        // Sizes of 1, 100 and 10 bytes give b.mp4 > z180.mp4 > a.mp4 for the size sort at the end.
        // The 30 text files make the list long enough to scroll.
        file("a.mp4", 1); file("b.mp4", 100); file("z180.mp4", 10); file("Movies/m.mp4")
        (10 until 40).forEach { file("f$it.txt") }
        // A real 8x8 PNG; NATIVE graphics mode lets its thumbnail decode into a BitmapDrawable.
        File(drive, "0.png").outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val a = launch()
        pickDrive(a)
        // 文件夹在前；VR 视频置顶（默认开启），其余视频按名称。
        assertEquals(listOf("Movies", "z180.mp4", "a.mp4", "b.mp4", "0.png"), titles(a).take(5))
        waitFor { (row(a, "0.png").requireViewById<ImageView>(android.R.id.icon).drawable as? BitmapDrawable) != null }

        val list = a.requireViewById<RecyclerView>(R.id.recyclerViewFiles)
        (list.layoutManager as LinearLayoutManager).scrollToPositionWithOffset(0, -40)
        idle()
        val top = list.getChildAt(0).top
        open(a, "Movies")
        waitFor { text(a, R.id.tvPath) == "USB › Movies" && titles(a) == listOf("m.mp4") }
        click(a, R.id.btnBack)
        waitFor { text(a, R.id.tvPath) == "USB" && titles(a).size > 5 }
        // The same top edge shows the scroll offset was restored on back.
        assertEquals(top, list.getChildAt(0).top)

        a.requireViewById<EditText>(R.id.etSearch).setText("MP4")
        // Search ignores case: "MP4" matches the three .mp4 names, and Movies drops out.
        assertEquals(listOf("z180.mp4", "a.mp4", "b.mp4"), titles(a))
        a.requireViewById<EditText>(R.id.etSearch).setText("")

        click(a, R.id.tvSort)
        val sort = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        fun <T : View> views(v: View, type: Class<T>): List<T> = listOfNotNull(v.takeIf { type.isInstance(it) }?.let(type::cast)) +
            ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it), type) } } ?: emptyList())
        val modes = views(sort.window!!.decorView, RadioGroup::class.java).first()
        // The radio button is chosen by the enum's position, so the group's children must follow
        // VideoSortMode's order.
        modes.getChildAt(VideoSortMode.values().indexOf(VideoSortMode.SIZE)).performClick()
        // Unchecking the only checkbox turns off keeping VR videos on top.
        views(sort.window!!.decorView, CheckBox::class.java).single().isChecked = false
        sort.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // 大小降序，且不再强制 VR 置顶。
        waitFor { titles(a).take(4) == listOf("Movies", "b.mp4", "z180.mp4", "a.mp4") }
    }

    @Test
    fun playsVideosOpensImagesAndRefusesOtherFiles() {
        file("a.mp4"); file("b.mp4"); file("p.png"); file("t.tif"); file("doc.pdf")
        val a = launch()
        pickDrive(a)
        open(a, "b.mp4")
        val play = shadowOf(a).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, play.component!!.className)
        assertEquals("b.mp4", play.getStringExtra("extra_video_title"))
        // The video URI points into the provider, and the queue holds only the two videos, with
        // the clicked one at index 1.
        assertTrue(play.getStringExtra("video_uri")!!.startsWith("content://${UsbDriveProvider.AUTHORITY}/"))
        assertEquals(listOf("a.mp4", "b.mp4"), PlaybackQueue.items.map { it.title })
        assertEquals(1, PlaybackQueue.currentIndex)

        open(a, "p.png")
        val preview = shadowOf(a).nextStartedActivity
        assertEquals(ImagePreviewActivity::class.java.name, preview.component!!.className)
        // 非 VIP：TIFF 不进轮播，点它则提示 TIFF 仅限会员。
        assertEquals(1, preview.getStringArrayListExtra("extra_image_uris")!!.size)
        open(a, "t.tif")
        val tiffPrompt = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        assertEquals(str(a, R.string.tiff_vip_msg), tiffPrompt.findViewById<TextView>(android.R.id.message)!!.text.toString())

        // A PDF is neither a video nor an image, so it only gets the not-a-video toast.
        open(a, "doc.pdf")
        assertEquals(str(a, R.string.l18n_not_a_video), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun longPressMenuAndMultiSelectRunOneFileOperationAtATime() {
        file("a.txt", 3); file("Movies/m.mp4")
        val a = launch()
        pickDrive(a)
        menu(a, "a.txt", 1)
        // Details load in the background, so the test waits until the dialog message names the
        // file.
        waitFor { (ShadowDialog.getLatestDialog() as? androidx.appcompat.app.AlertDialog)?.findViewById<TextView>(android.R.id.message)?.text?.contains("a.txt") == true }
        menu(a, "a.txt", 2)
        dialogInput("c.txt")
        waitFor { titles(a) == listOf("Movies", "c.txt") }
        menu(a, "c.txt", 3)
        assertEquals(View.VISIBLE, a.requireViewById<View>(R.id.clipboardBar).visibility)
        open(a, "Movies")
        waitFor { titles(a) == listOf("m.mp4") }
        // hold is set before the paste and released only after the long-press. The paste is
        // therefore still running when the row is long-pressed, and the activity must refuse with
        // the busy toast.
        UsbDriveProvider.hold = CountDownLatch(1)
        click(a, R.id.btnBarPaste)
        row(a, "m.mp4").performLongClick()
        assertEquals(str(a, R.string.l18n_otg_ops_busy), ShadowToast.getTextOfLatestToast())
        UsbDriveProvider.hold!!.countDown()
        waitFor { titles(a) == listOf("m.mp4", "c.txt") }
        // A copy leaves c.txt in the top folder as well.
        assertTrue(File(drive, "c.txt").exists())

        // 剪切后新建文件夹并粘贴进去：源文件移走。
        click(a, R.id.btnBack)
        waitFor { text(a, R.id.tvPath) == "USB" }
        menu(a, "c.txt", 4)
        click(a, R.id.btnBarNewFolder)
        dialogInput("New")
        waitFor { titles(a) == listOf("Movies", "New") }
        // The moved file still holds the three zero bytes that file("a.txt", 3) wrote before the
        // rename and the move.
        assertEquals("\u0000\u0000\u0000", File(drive, "New/c.txt").readText())
        menu(a, "New", 5)
        // Deleting asks for confirmation first; the cut source has already moved, so only Movies
        // remains.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor { titles(a) == listOf("Movies") }
        menu(a, "Movies", 3)
        // Item 7 drops the clipboard that the copy just filled, and the clipboard bar hides.
        menu(a, "Movies", 7)
        assertEquals(View.GONE, a.requireViewById<View>(R.id.clipboardBar).visibility)

        // 多选：全选、批量剪切到新文件夹，再批量删除。
        open(a, "Movies")
        waitFor { titles(a) == listOf("m.mp4", "c.txt") }
        menu(a, "m.mp4", 0)
        click(a, R.id.btnMsSelectAll)
        // While selecting, tvPath shows the selection count in place of the path.
        assertEquals(str(a, R.string.l18n_otg_ops_multi_selected_fmt, 2), text(a, R.id.tvPath))
        click(a, R.id.btnMsCut)
        click(a, R.id.btnBack)
        waitFor { titles(a) == listOf("Movies") }
        click(a, R.id.btnBarNewFolder)
        dialogInput("Both")
        // Waiting on the disk as well as the titles covers the asynchronous move. Both files must
        // land in Both, and Movies must end up empty.
        waitFor { titles(a) == listOf("Both", "Movies") && File(drive, "Both").list()!!.size == 2 && File(drive, "Movies").list()!!.isEmpty() }
        open(a, "Both")
        waitFor { titles(a).size == 2 }
        menu(a, "c.txt", 0)
        click(a, R.id.btnMsSelectAll)
        click(a, R.id.btnMsDelete)
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor { File(drive, "Both").list()!!.isEmpty() && titles(a).isEmpty() }
    }

    @Test
    fun emptyOrIllegalNamesAndPasteIntoItselfChangeNothing() {
        file("a.txt"); file("Movies/m.mp4")
        val a = launch()
        pickDrive(a)
        // A snapshot of every path on the drive; the failed steps below must leave it unchanged.
        val before = drive.walk().map { it.path }.toSet()
        menu(a, "a.txt", 2)
        dialogInput("  ")
        // A blank name and a name containing a slash are each refused with their own toast.
        assertEquals(str(a, R.string.l18n_otg_ops_name_empty), ShadowToast.getTextOfLatestToast())
        menu(a, "a.txt", 2)
        dialogInput("b/c.txt")
        assertEquals(str(a, R.string.l18n_otg_ops_name_invalid), ShadowToast.getTextOfLatestToast())
        menu(a, "Movies", 3)
        open(a, "Movies")
        click(a, R.id.btnBarPaste)
        // Pasting Movies into itself fails, with the into-self reason wrapped in the paste-failed
        // format.
        val intoSelf = str(a, R.string.l18n_otg_ops_paste_failed_fmt, str(a, R.string.l18n_otg_ops_cannot_paste_into_self))
        waitFor { ShadowToast.getTextOfLatestToast() == intoSelf }
        assertEquals(before, drive.walk().map { it.path }.toSet())
    }
}
