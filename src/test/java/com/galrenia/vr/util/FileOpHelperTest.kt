package com.galrenia.vr.util

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.File

class FileOpHelperTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test
    fun nameChecks() {
        assertEquals(NameValidation.EMPTY, FileOpHelper.validateNewName("   ", "a"))
        listOf(".", "..", "a/b", "a\\b", "a:b", "a*b", "a?b", "a\"b", "a<b", "a>b", "a|b", "a\u0000b").forEach {
            assertEquals(it, NameValidation.ILLEGAL, FileOpHelper.validateNewName(it, "x"))
        }
        assertEquals(NameValidation.UNCHANGED, FileOpHelper.validateNewName(" a.mp4 ", "a.mp4"))
        assertEquals(NameValidation.OK, FileOpHelper.validateNewName("b.mp4", "a.mp4"))

        val dir = tmp.newFolder("d")
        File(dir, "a.mp4").writeText("a"); File(dir, "b.mp4").writeText("b")
        assertEquals(FileOpError.TARGET_EXISTS, FileOpHelper.rename(File(dir, "a.mp4"), "b.mp4").error)
        assertEquals(FileOpError.INVALID_NAME, FileOpHelper.createDirectory(dir, "x/y").error)
        assertEquals(FileOpError.TARGET_EXISTS, FileOpHelper.createDirectory(dir, "a.mp4").error)
        assertEquals(listOf("a.mp4", "b.mp4"), dir.list()!!.sorted())
        assertEquals(File(dir, "c.mp4"), FileOpHelper.rename(File(dir, "a.mp4"), " c.mp4 ").target)
    }

    @Test
    fun pasteIntoItselfIsRefusedAndCutMoves() {
        val src = tmp.newFolder("a")
        File(src, "sub").mkdirs(); File(src, "sub/v.mp4").writeText("v")
        assertEquals(FileOpError.INVALID_TARGET, FileOpHelper.paste(src, src, false).error)
        assertEquals(FileOpError.INVALID_TARGET, FileOpHelper.paste(src, File(src, "sub"), true).error)
        assertEquals(listOf("sub"), src.list()!!.toList())
        assertEquals(listOf("v.mp4"), File(src, "sub").list()!!.toList())

        val dest = tmp.newFolder("b")
        val copy = FileOpHelper.paste(src, dest, false)
        assertTrue(copy.ok && File(dest, "a/sub/v.mp4").isFile && src.exists())
        assertEquals(FileOpError.TARGET_EXISTS, FileOpHelper.paste(src, dest, true).error)
        assertTrue(src.exists())

        val other = tmp.newFolder("c")
        val cut = FileOpHelper.paste(src, other, true)
        assertEquals(File(other, "a"), cut.target)
        assertEquals("v", File(other, "a/sub/v.mp4").readText())
        assertFalse(src.exists())

        val batch = FileOpHelper.pasteBatch(listOf(File(other, "a"), File(other, "gone")), dest, true)
        assertEquals(FileOpHelper.BatchResult(0, 2), batch) // 同名已存在 + 源不存在
        assertEquals(FileOpHelper.BatchResult(2, 0), FileOpHelper.deleteBatch(listOf(File(dest, "a"), File(other, "a"))))
    }
}
