package com.galrenia.vr.util

import androidx.documentfile.provider.DocumentFile
import com.galrenia.vr.ui.UsbDriveProvider
import com.galrenia.vr.util.DocumentFileOpHelper.FailureReason
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DocumentFileOpHelperTest {

    @get:Rule
    val folder = TemporaryFolder()

    @Test
    fun nameChecks() {
        assertEquals(FailureReason.NAME_EMPTY, DocumentFileOpHelper.validateName("   "))
        listOf(".", "..", "a/b", "a\\b", "a:b", "a*b", "a?b", "a\"b", "a<b", "a>b", "a|b", "a\tb").forEach {
            assertEquals(it, FailureReason.NAME_INVALID, DocumentFileOpHelper.validateName(it))
        }
        assertNull(DocumentFileOpHelper.validateName("  视频 (1).mp4 "))
    }

    /** 文件夹不能复制进自身或其子文件夹；剪切 = 复制整棵树后删除源；同名（不分大小写）不覆盖。 */
    @Test
    fun copyIntoItselfIsCaughtAndCutMovesTheTree() {
        val drive = folder.newFolder("USB")
        File(drive, "src/sub").mkdirs()
        File(drive, "src/sub/f.txt").writeText("hello")
        File(drive, "dest").mkdir()
        val app = RuntimeEnvironment.getApplication()
        val root = DocumentFile.fromTreeUri(app, UsbDriveProvider.install(drive))!!
        val src = root.findFile("src")!!
        val sub = src.findFile("sub")!!
        val dest = root.findFile("dest")!!
        assertTrue(DocumentFileOpHelper.isSameOrDescendant(src, src))
        assertTrue(DocumentFileOpHelper.isSameOrDescendant(sub, src))
        assertFalse(DocumentFileOpHelper.isSameOrDescendant(dest, src))

        // 列不出子项的文件夹句柄（fromSingleUri）：复制失败，不留空文件夹，剪切也就不删源
        val unlistable = DocumentFile.fromSingleUri(app, src.uri)!!
        assertEquals(FailureReason.COPY_FAILED, DocumentFileOpHelper.copy(app.contentResolver, unlistable, dest, "u").reason)
        assertFalse(File(drive, "dest/u").exists())
        assertTrue(DocumentFileOpHelper.copy(app.contentResolver, src, dest, "src").success)
        assertTrue(DocumentFileOpHelper.deleteRecursive(src).success)
        assertEquals("hello", File(drive, "dest/src/sub/f.txt").readText())
        assertFalse(File(drive, "src").exists())

        val moved = dest.findFile("src")!!
        assertEquals(FailureReason.NAME_CONFLICT, DocumentFileOpHelper.copy(app.contentResolver, moved, dest, "SRC").reason)
        assertEquals(FailureReason.SOURCE_MISSING, DocumentFileOpHelper.deleteRecursive(src).reason)
        assertEquals(listOf("src"), File(drive, "dest").list()!!.toList())
    }
}
