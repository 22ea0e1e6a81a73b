/*
 * Drives the WebDAV tab of NetworkActivity through its real views against a local WebDAV test
 * server, covering listing, navigation, errors, delete, rename, copy/cut/paste, new folder and
 * playback. Each test first builds a server directory with folder(). That call also sets dir, so
 * assertions can inspect and change the server's disk directly. browse() then fills in the URL and
 * login and presses browse. Requests run in the background, so every server action is followed by
 * settle(), which pumps the main looper until act.davRequesting turns false. Dialog helpers find
 * views by visible text or by type in the topmost dialog, so they depend on the exact string
 * resources the activity shows.
 */
package com.galrenia.vr.ui

import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.RecyclerView
import com.galrenia.vr.R
import com.galrenia.vr.net.WebDavEntry
import com.galrenia.vr.net.WebDavTestServer
import com.galrenia.vr.net.WebDavTestServer.PASS
import com.galrenia.vr.net.WebDavTestServer.USER
import com.galrenia.vr.playback.PlaybackQueue
import java.awt.image.BufferedImage
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** 网络页的 WebDAV 页签：每项功能都点真实的视图，对本机 rclone WebDAV 服务器（WebDavTestServer）执行。 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h1600dp")
class NetworkActivityDavTest {
    /**
     * JUnit builds a new instance for each test, so every test gets a fresh activity. The DAV tab
     * is clicked right after setup so every helper finds the DAV views already shown.
     */
    private val act = Robolectric.buildActivity(NetworkActivity::class.java).setup().get()
        .also { it.binding.btnTabDav.performClick() }
    /**
     * Set by folder() to the current test's server directory; tests read it to check results and
     * change it to disturb what the server holds.
     */
    private lateinit var dir: File

    /** 服务器上的新目录 [name]，带 [files]（以 / 结尾的是文件夹）；返回其地址。 */
    private fun folder(name: String, vararg files: String): String {
        // Deleting first makes the folder start empty even if an earlier run left files behind.
        dir = File(WebDavTestServer.root, name).apply { deleteRecursively(); mkdirs() }
        // A trailing slash makes a folder; any other name becomes a file whose text is its own
        // name. A nested file needs its folder listed earlier: "sub/" must come before
        // "sub/inner.mkv", or writeText finds no parent directory.
        for (f in files) File(dir, f).apply { if (f.endsWith("/")) mkdirs() else writeText(f) }
        // The URL ends in a slash so entry names can be appended, as the playback test does with
        // url + "a.mkv".
        return WebDavTestServer.base + name + "/"
    }

    /**
     * The username is always the server's; a password is passed only to provoke an authentication
     * failure.
     */
    private fun browse(url: String, password: String = PASS) {
        act.binding.etDavUrl.setText(url)
        act.binding.etDavUser.setText(USER)
        act.binding.etDavPassword.setText(password)
        act.binding.btnDavBrowse.performClick()
        // Waiting here means names() and toasts read the finished listing, not a half-loaded one.
        settle()
    }

    /** 等后台请求（及其引发的刷新）结束。 */
    private fun settle() = waitFor { !act.davRequesting }

    /**
     * Polls for up to 30 seconds. Each round sleeps briefly so background threads can progress,
     * then advances the main looper by 50 ms so posted and delayed callbacks run. The body runs at
     * least once even if the condition already holds. The final assertTrue fails the test on
     * timeout instead of returning quietly.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        do {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        } while (!condition() && System.currentTimeMillis() < end)
        assertTrue(condition())
    }

    /**
     * Idles first so a dialog posted by the last click exists before it is fetched; the cast fails
     * if the latest dialog is not an AppCompat AlertDialog.
     */
    private fun dialog(): AlertDialog {
        shadowOf(Looper.getMainLooper()).idle()
        return ShadowDialog.getLatestDialog() as AlertDialog
    }
    /**
     * Takes the topmost dialog that is still showing, because the shown-dialog list also keeps
     * ones already closed.
     */
    private fun listView() = ShadowDialog.getShownDialogs().last { it.isShowing }.window!!.decorView
    /**
     * Depth-first list of every view of the given type, the receiver included, in child order.
     */
    private fun <T : View> View.all(type: Class<T>): List<T> =
        (if (type.isInstance(this)) listOf(type.cast(this)!!) else emptyList()) +
            ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all(type) } } ?: emptyList())
    private fun rows(): List<View> {
        shadowOf(Looper.getMainLooper()).idle()
        val list = listView().all(RecyclerView::class.java).single()
        return (0 until list.childCount).map { list.getChildAt(it) }
    }
    /**
     * Each row's tag must be its WebDavEntry; any other tag makes the cast throw.
     */
    private fun names() = rows().map { (it.tag as WebDavEntry).name }
    private fun row(name: String) = rows().first { (it.tag as WebDavEntry).name == name }
    /**
     * Clicks the first text in the top dialog equal to the formatted resource. For example,
     * dav_paste_here_fmt with 2 matches only while two items are on the clipboard. first throws if
     * no such text exists, and assertTrue fails if no click listener handled the click.
     */
    private fun click(res: Int, vararg args: Any) {
        val text = act.getString(res, *args)
        assertTrue(listView().all(TextView::class.java).first { it.text.toString() == text }.performClick())
    }
    /**
     * The menu item is found by its adapter text rather than its position, so a change in menu
     * order does not break the tests.
     */
    private fun menu(name: String, res: Int) {
        row(name).performLongClick()
        val list = dialog().listView
        list.performItemClick(null, (0 until list.adapter.count).first { list.adapter.getItem(it) == act.getString(res) }, 0)
    }
    /**
     * Presses the latest dialog's positive button, then waits for the request that press starts.
     */
    private fun confirm() {
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        settle()
    }
    /**
     * single() fails unless the dialog has exactly one EditText and one CheckBox; paste sets that
     * checkbox before confirming.
     */
    private fun enterName(name: String, paste: Boolean = false) {
        val view = dialog().window!!.decorView
        view.all(EditText::class.java).single().setText(name)
        view.all(CheckBox::class.java).single().isChecked = paste
        confirm()
    }
    /**
     * Only the latest toast is compared, so a message from an earlier step cannot satisfy a later
     * check.
     */
    private fun assertToast(res: Int, vararg args: Any) = assertEquals(act.getString(res, *args), ShadowToast.getTextOfLatestToast())

    @Test
    fun browseListsSortedEntersFolderGoesUpShowsThumbnailsAndErrors() {
        val url = folder("browse", "b.txt", "A.mp4", "sub/", "Zed/", "sub/inner.mkv")
        // A real 64x48 PNG is written next to the text files so a thumbnail can actually be
        // decoded.
        ImageIO.write(BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", File(dir, "c.png"))
        browse(url)
        // Folders come first, then files, each ordered without regard to case: sub before Zed,
        // then A.mp4, b.txt, c.png.
        assertEquals(listOf("sub", "Zed", "A.mp4", "b.txt", "c.png"), names())
        // Thumbnails arrive after the listing, so the test polls until the row's only image view
        // holds a decoded bitmap.
        waitFor { (row("c.png") as ViewGroup).all(ImageView::class.java).single().drawable is BitmapDrawable }
        row("c.png").performClick()
        assertToast(R.string.dav_not_a_video)
        row("sub").performClick()
        settle()
        assertEquals(listOf("inner.mkv"), names())
        click(R.string.dav_up)
        settle()
        // Going up reloads the parent and lists its five entries again.
        assertEquals(5, names().size)

        browse(url, password = "wrong")
        assertToast(R.string.dav_error_auth)
        browse("ftp://127.0.0.1/")
        assertToast(R.string.dav_invalid_url)
        // A free port has nothing listening, so connecting fails. Only the part of
        // dav_error_connect_fmt before its argument is compared, since the rest of the message
        // varies.
        browse("http://127.0.0.1:${WebDavTestServer.freePort()}/")
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(act.getString(R.string.dav_error_connect_fmt, "")))
    }

    @Test
    fun deleteOneAfterConfirmAndBatchDeleteReportsBothCounts() {
        // d/ is an empty folder, so the batch can delete it in one request.
        browse(folder("delete", "a.mp4", "b.mp4", "c.mp4", "d/"))
        // Copying a.mp4 first puts it on the clipboard; deleting it must clear that clipboard, as
        // asserted below.
        menu("a.mp4", R.string.dav_copy)
        menu("a.mp4", R.string.dav_delete)
        confirm()
        assertToast(R.string.dav_ops_delete_done_fmt, "a.mp4")
        assertFalse(File(dir, "a.mp4").exists())
        assertNull(act.davClipboard)
        menu("b.mp4", R.string.dav_multi_select)
        row("c.mp4").performClick()
        row("d").performClick()
        // c.mp4 is removed directly on disk after being selected, so one of the three deletions
        // fails. The result therefore reports 2 done and 1 failed, and the folder still ends up
        // empty.
        File(dir, "c.mp4").delete()
        click(R.string.dav_delete)
        confirm()
        assertToast(R.string.dav_ops_batch_delete_result_fmt, 2, 1)
        assertEquals(0, dir.list()!!.size)
    }

    @Test
    fun renameAndTheNameRules() {
        browse(folder("rename", "a.mp4", "b.mp4"))
        menu("a.mp4", R.string.dav_rename)
        // A slash is refused and nothing changes; the next enterName types into the latest dialog
        // again without reopening the menu.
        enterName("x/y")
        assertToast(R.string.dav_name_illegal)
        enterName("c.mp4")
        assertToast(R.string.dav_ops_rename_done_fmt, "c.mp4")
        assertEquals(listOf("b.mp4", "c.mp4"), names())
        menu("b.mp4", R.string.dav_rename)
        // Renaming onto an existing name is refused, and b.mp4 stays on disk under its own name.
        enterName("c.mp4")
        assertToast(R.string.dav_error_exists)
        assertTrue(File(dir, "b.mp4").exists())
    }

    @Test
    fun copyOneAndCutSeveralThenPasteIntoAnotherFolder() {
        browse(folder("paste", "a.mp4", "b.mp4", "c.mp4", "to/"))
        menu("a.mp4", R.string.dav_copy)
        row("to").performClick()
        settle()
        // The paste entry shows the clipboard count, so it is matched with 1 here and with 2 for
        // the later batch.
        click(R.string.dav_paste_here_fmt, 1)
        settle()
        assertToast(R.string.dav_ops_paste_copy_done_fmt, "a.mp4")
        assertEquals(listOf("a.mp4"), names())
        // A copy leaves the source in place, unlike the cut below.
        assertTrue(File(dir, "a.mp4").exists())
        click(R.string.dav_up)
        settle()
        // Multi-select starts with the long-pressed b.mp4; clicking c.mp4 adds it, and cut takes
        // both.
        menu("b.mp4", R.string.dav_multi_select)
        row("c.mp4").performClick()
        click(R.string.dav_cut)
        row("to").performClick()
        settle()
        click(R.string.dav_paste_here_fmt, 2)
        settle()
        // The batch result counts 2 pasted and 0 failed. Afterwards the source folder holds only
        // a.mp4 and to, and the multi-item clipboard is emptied.
        assertToast(R.string.dav_paste_batch_result_fmt, 2, 0)
        assertEquals(listOf("a.mp4", "b.mp4", "c.mp4"), names())
        assertEquals(listOf("a.mp4", "to"), dir.list()!!.sorted())
        assertNull(act.davMultiClipboard)
    }

    @Test
    fun newFolderAndNewFolderWithTheClipboardPastedIn() {
        val url = folder("mkcol", "a.mp4")
        browse(url)
        click(R.string.dav_new_folder)
        enterName("n1")
        assertToast(R.string.dav_ops_new_folder_done_fmt, "n1")
        assertTrue(File(dir, "n1").isDirectory)
        menu("a.mp4", R.string.dav_cut)
        click(R.string.dav_new_folder)
        // With the box checked, the cut a.mp4 moves into the new folder n2 in the same step, and
        // the single-item clipboard is cleared.
        enterName("n2", paste = true)
        assertToast(R.string.dav_ops_new_folder_paste_done_fmt, "n2", "a.mp4")
        assertEquals(listOf("n1", "n2"), names())
        assertEquals(listOf("a.mp4"), File(dir, "n2").list()!!.toList())
        assertNull(act.davClipboard)
    }

    @Test
    fun videoPlaysWithTheShownVideosAsPlaylistAndTheSameLogin() {
        // p.png and sub/ are listed but not queued, so the playlist is only a.mkv and b.mp4 in
        // listing order.
        val url = folder("play", "a.mkv", "p.png", "sub/")
        // 静音 μ-law WAV（Robolectric 下播放器能真实打开）存为 b.mp4：由内容识别格式
        val data = 8000 * 30
        // A 44-byte header followed by zero-filled sample data.
        val wav = ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN)
        // The RIFF size field is the file length minus the 8 bytes of the RIFF tag and the size
        // field itself, so it is 36 plus the data length.
        wav.put("RIFF".toByteArray()).putInt(36 + data).put("WAVEfmt ".toByteArray()).putInt(16).putShort(7).putShort(1)
            .putInt(8000).putInt(8000).putShort(1).putShort(8).put("data".toByteArray()).putInt(data)
        File(dir, "b.mp4").writeBytes(wav.array())
        browse(url)
        row("b.mp4").performClick()
        val intent = shadowOf(act).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, intent.component!!.className)
        assertEquals(listOf(url + "a.mkv", url + "b.mp4"), PlaybackQueue.items.map { it.uri })
        // b.mp4 was clicked, so it is the current item at index 1.
        assertEquals(1, PlaybackQueue.currentIndex)
        // The queue carries the login used for browsing, so the player can authenticate to the
        // server.
        assertEquals(USER to PASS, PlaybackQueue.credentials().let { it.user to it.password })
        // The player opening the stream is shown by its reaching STATE_READY. The controller is
        // then paused, stopped and destroyed to release the player.
        val controller = Robolectric.buildActivity(PlayerActivity::class.java, intent).setup()
        val player = controller.get().findViewById<PlayerView>(R.id.playerView)!!.player!!
        waitFor { player.playbackState == Player.STATE_READY }
        controller.pause().stop().destroy()
    }
}
