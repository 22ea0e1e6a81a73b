/*
 * Exercises SmbBrowserActivity against a running SambaTestServer: browsing shares and folders as
 * guest and as a user, opening videos into PlaybackQueue and PlayerActivity, thumbnails, and file
 * operations. Each test creates a fresh folder in the server's local directory, writes files there
 * directly, then starts the activity with host, share, path and optional credentials as intent
 * extras. Listing, playback and thumbnail work complete asynchronously, so every check goes
 * through waitFor, which alternates advancing the main looper with real sleeps. Row lookups scroll
 * the RecyclerView first so a bound holder exists before it is clicked or inspected.
 */
package com.galrenia.vr.ui

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import com.galrenia.vr.R
import com.galrenia.vr.playback.PlaybackQueue
import com.galrenia.vr.smb.SambaTestServer
import com.galrenia.vr.smb.SmbCredentials
import com.galrenia.vr.smb.SmbIntents
import com.galrenia.vr.util.SmbThumbCache
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SmbBrowserActivityTest {
    private val host = SambaTestServer.HOST

    /**
     * With the default empty share and path the browser opens on the server's share list;
     * credentials are added only when given, otherwise the listing is done as guest.
     */
    private fun start(share: String = "", path: String = "", user: SmbCredentials? = null): SmbBrowserActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), SmbBrowserActivity::class.java)
            .putExtra(SmbIntents.EXTRA_HOST, host)
            .putExtra(SmbIntents.EXTRA_SHARE, share)
            .putExtra(SmbIntents.EXTRA_PATH, path)
        if (user != null) intent.putExtra(SmbIntents.EXTRA_USER, user.user).putExtra(SmbIntents.EXTRA_PASSWORD, user.password)
        // Returns only once the first listing has finished loading.
        return Robolectric.buildActivity(SmbBrowserActivity::class.java, intent).setup().get().also { it.waitLoaded() }
    }

    /**
     * Up to 1000 rounds: each advances the main looper clock by 20 ms so posted and delayed
     * callbacks run, then sleeps 10 ms of real time so other threads can progress; after at least
     * 10 s of real sleeping the test fails with the given label.
     */
    private fun waitFor(what: String, condition: () -> Boolean) {
        repeat(1000) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20))
            if (condition()) return
            Thread.sleep(10)
        }
        fail("timed out: $what")
    }

    /**
     * Loading counts as finished only when progressBar is GONE; a load that never hides it ends in
     * a timeout.
     */
    private fun SmbBrowserActivity.waitLoaded() =
        waitFor("load") { findViewById<View>(R.id.progressBar)!!.visibility == View.GONE }

    private val SmbBrowserActivity.rv get() = findViewById<RecyclerView>(R.id.recyclerViewFiles)!!
    /**
     * These are the adapter's current items, so they reflect search filtering and sorting rather
     * than the raw directory contents.
     */
    private val SmbBrowserActivity.items get() = (rv.adapter as SmbBrowserActivity.SmbEntryAdapter).items
    private val SmbBrowserActivity.names get() = items.map { it.name }

    /**
     * Scrolling and idling make RecyclerView lay out and bind the row;
     * findViewHolderForAdapterPosition returns null for a position that has no bound holder.
     */
    private fun SmbBrowserActivity.holder(name: String): SmbBrowserActivity.SmbEntryAdapter.EntryViewHolder {
        val index = names.indexOf(name)
        assertTrue("$name in $names", index >= 0)
        rv.scrollToPosition(index)
        shadowOf(Looper.getMainLooper()).idle()
        return rv.findViewHolderForAdapterPosition(index) as SmbBrowserActivity.SmbEntryAdapter.EntryViewHolder
    }

    private fun SmbBrowserActivity.tap(name: String) {
        // Tapping may navigate into a folder, so the helper waits for that load before returning.
        holder(name).itemView.performClick()
        waitLoaded()
    }

    private fun SmbBrowserActivity.click(id: Int) {
        findViewById<View>(id)!!.performClick()
        waitLoaded()
    }

    private fun SmbBrowserActivity.text(id: Int) = findViewById<TextView>(id)!!.text.toString()

    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /**
     * Depth-first search that also tests the starting view and returns the first match in child
     * order.
     */
    private fun <T : View> View.find(type: Class<T>): T? {
        if (type.isInstance(this)) return type.cast(this)
        if (this is ViewGroup) for (i in 0 until childCount) getChildAt(i).find(type)?.let { return it }
        return null
    }

    /** 长按条目，在操作菜单里点第 [action] 项。 */
    private fun SmbBrowserActivity.menu(name: String, action: Int) {
        holder(name).itemView.performLongClick()
        dialog().listView.performItemClick(null, action, action.toLong())
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** 在最新的输入对话框里填 [value] 并确认。 */
    private fun SmbBrowserActivity.answer(value: String) {
        val d = dialog()
        // Takes the first EditText anywhere in the dialog window, so it suits dialogs with a
        // single input field.
        d.window!!.decorView.find(EditText::class.java)!!.setText(value)
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitLoaded()
    }

    @Test
    fun browsesSharesAndFoldersAsGuestAndUser() {
        val f = SambaTestServer.freshFolder(SambaTestServer.guestDir)
        File(SambaTestServer.guestDir, "$f/sub").mkdirs()
        File(SambaTestServer.guestDir, "$f/a.mp4").writeText("aaa")
        File(SambaTestServer.guestDir, "$f/b.mp4").writeText("b".repeat(1000))
        val a = start()
        // The share list is expected to hold exactly these two shares, in this order.
        assertEquals(listOf("private", "public"), a.names)
        a.tap("public")
        // Searching for the fresh folder's name hides folders that other tests left on the share.
        a.findViewById<EditText>(R.id.etSearch)!!.setText(f)
        assertEquals(listOf(f), a.names)
        a.tap(f)
        assertEquals("smb://$host/public/$f", a.text(R.id.tvCurrentPath))
        // Folders come before files, and files sort by name by default.
        assertEquals(listOf("sub", "a.mp4", "b.mp4"), a.names)
        a.click(R.id.tvSort)
        // Size-descending puts b.mp4 (1000 bytes) ahead of a.mp4 (3 bytes) while the folder stays
        // on top.
        dialog().listView.performItemClick(null, 2, 2) // 按大小降序
        assertEquals(listOf("sub", "b.mp4", "a.mp4"), a.names)
        // A file written directly on disk appears only after an explicit refresh.
        File(SambaTestServer.guestDir, "$f/c.mp4").writeText("")
        a.click(R.id.tvRefresh)
        assertTrue(a.names.contains("c.mp4"))
        a.click(R.id.btnBack)
        // At the share root the path ends with a slash.
        assertEquals("smb://$host/public/", a.text(R.id.tvCurrentPath))
        a.click(R.id.btnBack)
        assertEquals(listOf("private", "public"), a.names)

        val u = SambaTestServer.freshFolder(SambaTestServer.userDir)
        // A second activity started with credentials can open the private share and see the fresh
        // folder.
        val b = start(user = SambaTestServer.USER)
        b.tap("private")
        assertTrue(b.names.contains(u))
    }

    @Test
    fun tapOnAVideoQueuesTheShownVideosAndOpensThePlayer_otherFilesSaySo() {
        val f = SambaTestServer.freshFolder(SambaTestServer.userDir)
        File(SambaTestServer.userDir, "$f/notes.txt").writeText("n")
        File(SambaTestServer.userDir, "$f/m1.mp4").writeBytes(silentWav(60))
        File(SambaTestServer.userDir, "$f/m2.mkv").writeBytes(silentWav(1))
        File(SambaTestServer.userDir, "$f/m2.srt").writeText("1\n00:00:01,000 --> 00:00:50,000\nhello\n")
        val a = start("private", f, SambaTestServer.USER)
        a.tap("notes.txt")
        assertEquals(a.getString(R.string.smb_not_a_video), ShadowToast.getTextOfLatestToast())
        a.tap("m2.mkv")
        // Only the shown videos are queued, so notes.txt and m2.srt are left out, and the tapped
        // m2.mkv becomes current at index 1.
        assertEquals(listOf("m1.mp4", "m2.mkv"), PlaybackQueue.items.map { it.title })
        assertEquals(1, PlaybackQueue.currentIndex)
        val item = PlaybackQueue.current()!!
        assertEquals(listOf("smb://$host/private/$f/m2.mkv", host, "private", "$f/m2.mkv"), listOf(item.uri, item.smbHost, item.smbShare, item.smbPath))
        assertEquals("smbtest", PlaybackQueue.credentials().user)
        val started = shadowOf(a).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, started.component!!.className)
        assertEquals(item.uri, started.getStringExtra(SmbIntents.EXTRA_VIDEO_URI))

        // 播放页经 SmbDataSource 读共享上的文件：同名字幕挂上；时长来自文件头，跳到 30 s 后从该偏移继续读
        fun player(intent: Intent) = Robolectric.buildActivity(PlayerActivity::class.java, intent).setup().get()
            .findViewById<PlayerView>(R.id.playerView)!!.player!!
        // m2.srt has the same base name as m2.mkv and is expected to be attached as that video's
        // subtitle once the player has read the share.
        val p2 = player(started)
        waitFor("subtitle") {
            p2.currentMediaItem!!.localConfiguration!!.subtitleConfigurations.map { it.uri.toString() } ==
                listOf("smb://$host/private/$f/m2.srt")
        }
        PlaybackQueue.select(0)
        // A copy of the started intent with the URI swapped opens the first queue item instead.
        val p1 = player(Intent(started).putExtra(SmbIntents.EXTRA_VIDEO_URI, PlaybackQueue.current()!!.uri))
        waitFor("ready") { p1.playbackState == Player.STATE_READY }
        // The 60-second WAV holds 480 000 data bytes at 8000 bytes per second, which the player
        // reports as 60 000 ms.
        assertEquals(60_000L, p1.duration)
        // Seeking to 30 s forces a read from the middle of the file; it must become ready again
        // with no player error.
        p1.seekTo(30_000)
        waitFor("ready after seek") { p1.playbackState == Player.STATE_READY }
        assertTrue(p1.currentPosition >= 30_000)
        assertEquals(null, p1.playerError)
    }

    /** 静音 μ-law WAV（8 kHz 单声道）：Robolectric 下播放器能解析并按时钟播放。 */
    private fun silentWav(seconds: Int): ByteArray {
        // 8 kHz mono at one byte per sample gives 8000 data bytes per second, so 60 s gives 480
        // 000 bytes after the 44-byte header; the data bytes are left as allocated.
        val data = 8000 * seconds
        val b = java.nio.ByteBuffer.allocate(44 + data).order(java.nio.ByteOrder.LITTLE_ENDIAN)
        // The RIFF size is the whole buffer minus its first 8 bytes, so 36 + data; the 16-byte fmt
        // chunk holds the format tag, 1 channel, rate 8000, byte rate 8000, block align 1 and 8
        // bits.
        b.put("RIFF".toByteArray()).putInt(36 + data).put("WAVEfmt ".toByteArray()).putInt(16)
            .putShort(7).putShort(1).putInt(8000).putInt(8000).putShort(1).putShort(8)
            .put("data".toByteArray()).putInt(data)
        return b.array()
    }

    @Test
    fun imageAndVideoThumbnailsReplaceTheIcons() {
        val f = SambaTestServer.freshFolder(SambaTestServer.guestDir)
        val png = java.awt.image.BufferedImage(64, 48, java.awt.image.BufferedImage.TYPE_INT_RGB)
        javax.imageio.ImageIO.write(png, "png", File(SambaTestServer.guestDir, "$f/p.png"))
        File(SambaTestServer.guestDir, "$f/v.mp4").writeText("video")
        // 小视频先读到本地临时文件再取首帧：给那个文件登记一帧（Robolectric 不解码视频）
        val entry = com.galrenia.vr.smb.SmbManager.listDirectory(host, "public", f, null).first { it.name == "v.mp4" }
        // The key must match the one the video thumbnail code builds for its temporary file, with
        // 48 as the size also passed to the cache lookups below; if they differ the registered
        // frame is never used and the wait times out.
        val key = "video|$host|public|$f/v.mp4|${entry.size}|${entry.lastModified}|48"
        val sha = java.security.MessageDigest.getInstance("SHA-1").digest(key.toByteArray()).joinToString("") { "%02x".format(it) }
        // The temporary file is named by the lowercase hex SHA-1 of that key, 40 characters, under
        // smb_video_tmp in the cache directory.
        val tmp = File(RuntimeEnvironment.getApplication().cacheDir, "smb_video_tmp/$sha.mp4")
        // Registering a frame for that path lets the video thumbnail be read from it, since
        // Robolectric does not decode video.
        org.robolectric.shadows.ShadowMediaMetadataRetriever.addFrame(
            org.robolectric.shadows.util.DataSource.toDataSource(tmp.absolutePath), 0, Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888),
        )
        val a = start("public", f)
        for (e in a.items) {
            waitFor("thumbnail of ${e.name}") {
                val thumb = if (e.isVideo) SmbThumbCache.cachedVideo(host, "public", e.path, e.size, e.lastModified, 48)
                else SmbThumbCache.cached(host, "public", e.path, e.size, e.lastModified, 48)
                // The identity check requires the row to show the exact bitmap held in the cache,
                // not a placeholder or another copy.
                thumb != null && (a.holder(e.name).icon.drawable as BitmapDrawable).bitmap === thumb
            }
        }
        // Once the video thumbnail is shown, the row has no video entry still pending.
        assertEquals(null, a.holder("v.mp4").pendingVideoEntry)
    }

    @Test
    fun fileOperationsWithTheirMessages() {
        val f = SambaTestServer.freshFolder(SambaTestServer.userDir)
        val dir = File(SambaTestServer.userDir, f)
        File(dir, "d").mkdirs()
        File(dir, "m").mkdirs()
        File(dir, "v.mp4").writeText("v")
        File(dir, "m/x1.txt").writeText("1")
        File(dir, "m/x2.txt").writeText("2")
        val a = start("private", f, SambaTestServer.USER)
        // 重命名：非法字符提示，再改成功
        a.menu("v.mp4", 0)
        // A name with a colon is rejected, and the toast lists the disallowed characters.
        a.answer("a:b.mp4")
        assertTrue(ShadowToast.getTextOfLatestToast().contains(": * ?"))
        a.menu("v.mp4", 0)
        a.answer("w.mp4")
        assertTrue(File(dir, "w.mp4").exists())
        // 新建文件夹，复制进去，再粘贴一次碰到同名
        a.click(R.id.btnBottomNewFolder)
        a.answer("n")
        assertTrue(File(dir, "n").isDirectory)
        // Copy is chosen here, then pasting inside n duplicates the file; a second paste into the
        // same folder hits the name clash.
        a.menu("w.mp4", 3)
        a.tap("n")
        a.click(R.id.btnBottomPaste)
        assertEquals("v", File(dir, "n/w.mp4").readText())
        a.click(R.id.btnBottomPaste)
        assertTrue(ShadowToast.getTextOfLatestToast().contains("已存在同名"))
        // Going back returns to the fresh folder before the move.
        a.click(R.id.btnBack)
        // 移动：对话框里进入 d，移到这里
        a.menu("w.mp4", 2)
        val move = dialog()
        // Move targets load asynchronously; reading every text in the dialog window finds the "d"
        // entry whatever view renders it.
        waitFor("move targets") { move.window!!.decorView.find(ListView::class.java) == null && texts(move.window!!.decorView).contains("d") }
        clickText(move.window!!.decorView, "d")
        // The dialog's path text changing to d's full URL shows it navigated into d before the
        // move is confirmed.
        waitFor("d opened") { texts(move.window!!.decorView).contains("smb://$host/private/$f/d") }
        move.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        a.waitLoaded()
        assertTrue(File(dir, "d/w.mp4").exists() && !File(dir, "w.mp4").exists())
        // 多选：全选后批量删除
        a.tap("m")
        // Position 5 enters multi-select starting from x1.txt, after which select-all also takes
        // x2.txt.
        a.menu("x1.txt", 5)
        a.click(R.id.btnMultiSelectAll)
        a.click(R.id.btnMultiDelete)
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        a.waitLoaded()
        assertFalse(File(dir, "m/x1.txt").exists() || File(dir, "m/x2.txt").exists())
        // With both files deleted, the folder's listing is empty.
        assertEquals(emptyList<String>(), a.names)
    }

    /**
     * Collects the text of each leaf TextView in tree order; groups contribute only their
     * children's texts.
     */
    private fun texts(v: View): List<String> =
        if (v is ViewGroup) (0 until v.childCount).flatMap { texts(v.getChildAt(it)) } else listOfNotNull((v as? TextView)?.text?.toString())

    /**
     * Clicks the first TextView whose text matches exactly, depth-first; the search moves on when
     * performClick returns false.
     */
    private fun clickText(v: View, text: String): Boolean {
        if (v is TextView && v.text.toString() == text) return v.performClick()
        return v is ViewGroup && (0 until v.childCount).any { clickText(v.getChildAt(it), text) }
    }
}
