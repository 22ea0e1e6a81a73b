/*
 * Runs SmbManager against the local Samba server, as guest and as the test user. Folders made on
 * disk through SambaTestServer are read back over SMB, and the disk is checked after file
 * operations. The `failure` helper checks the exception type and makes sure its message is not
 * blank. Some tests also check the message text, which is the text shown to the user. The last
 * test needs no server: it feeds wrapped socket exceptions to mapException.
 */
package com.galrenia.vr.smb

import java.io.File
import java.net.ConnectException
import java.net.SocketTimeoutException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SmbManagerTest {
    private val host = SambaTestServer.HOST
    private val user = SambaTestServer.USER

    /**
     * Reified T allows the runtime type check. Any other exception fails the assertion, and a
     * block that does not throw reaches fail.
     */
    private inline fun <reified T : Exception> failure(block: () -> Unit): String {
        try {
            block()
        } catch (e: Exception) {
            assertTrue("${e.javaClass} $e", e is T)
            return e.message!!.also { assertTrue(it.isNotBlank()) }
        }
        fail("no exception")
        // fail always throws, so this return exists only to satisfy the compiler.
        return ""
    }

    @Test
    fun sharesAndPathsAsGuestAndUser() {
        val f = SambaTestServer.freshFolder(SambaTestServer.guestDir)
        File(SambaTestServer.guestDir, "$f/a/b/c").mkdirs()
        File(SambaTestServer.guestDir, "$f/a/b/v.mp4").writeText("12345")
        // 管理共享 IPC$ 隐藏，共享名不带 '/'
        assertEquals(listOf("private", "public"), SmbManager.listShares(host, null))
        // The directory path is relative to the share. Each returned path is the full path within
        // the share, without a leading slash.
        val entries = SmbManager.listDirectory(host, "public", "$f/a/b", null).sortedBy { it.name }
        assertEquals(listOf("$f/a/b/c" to true, "$f/a/b/v.mp4" to false), entries.map { it.path to it.isDirectory })
        // Leading and trailing slashes in the path are tolerated.
        assertEquals(5L, SmbManager.fileSize(host, "public", "/$f/a/b/v.mp4/", null))
        // The leading slash is dropped, the doubled slash is collapsed and the space is encoded.
        assertEquals("smb://$host/public/a%20b/c.mp4", SmbManager.buildSmbUri(host, "public", "/a b//c.mp4"))
        // 访客进不了用户共享；错误的密码同样是认证错误
        failure<SmbAuthException> { SmbManager.listDirectory(host, "private", "", null) }
        failure<SmbAuthException> { SmbManager.listShares(host, SmbCredentials("smbtest", "wrong")) }
        val u = SambaTestServer.freshFolder(SambaTestServer.userDir)
        // The filter keeps only this test's folder, because other tests leave folders on the same
        // share.
        assertEquals(listOf(u), SmbManager.listDirectory(host, "private", "", user).map { it.name }.filter { it == u })
    }

    @Test
    fun fileOperationErrorsShowTheirMessages() {
        val f = SambaTestServer.freshFolder(SambaTestServer.userDir)
        File(SambaTestServer.userDir, "$f/d").mkdirs()
        File(SambaTestServer.userDir, "$f/v.mp4").writeText("x")
        File(SambaTestServer.userDir, "$f/d/v.mp4").writeText("y")
        // A name containing ':' is refused, and the message lists the characters that are not
        // allowed.
        assertTrue(failure<SmbNetworkException> { SmbManager.rename(host, "private", "$f/v.mp4", "a:b.mp4", user) }
            .contains(": * ?"))
        // Copying v.mp4 into d, where a file of the same name already exists, is refused.
        assertTrue(failure<SmbNetworkException> { SmbManager.copy(host, "private", "$f/v.mp4", "$f/d", user) }
            .contains("已存在同名"))
        // Deleting a file that does not exist also gives a network exception.
        failure<SmbNetworkException> { SmbManager.delete(host, "private", "$f/gone.mp4", user) }
        // 两级以下的文件夹：改名、复制整个文件夹、移到已有同名处、删除
        val dir = SambaTestServer.userDir
        assertTrue(SmbManager.rename(host, "private", "$f/d/v.mp4", "w.mp4", user))
        assertTrue(SmbManager.createDirectory(host, "private", f, "e", user))
        // Copying the folder d also copies the file inside it, which was renamed above, into e.
        assertTrue(SmbManager.copy(host, "private", "$f/d", "$f/e", user))
        assertEquals("y", File(dir, "$f/e/d/w.mp4").readText())
        // Moving e/d up into f is refused, because f already contains d.
        assertTrue(failure<SmbNetworkException> { SmbManager.move(host, "private", "$f/e/d", f, user) }.contains("已存在同名"))
        // 非空文件夹不删，内容留着；清空后才删得掉
        assertTrue(failure<SmbNetworkException> { SmbManager.delete(host, "private", "$f/e/d", user) }.contains("不是空的"))
        assertTrue(SmbManager.delete(host, "private", "$f/e/d/w.mp4", user))
        // Once its file is deleted, the folder can be deleted too, and it is then gone from disk.
        assertTrue(SmbManager.delete(host, "private", "$f/e/d", user) && !File(dir, "$f/e/d").exists())
    }

    @Test
    fun networkFailuresMapToReadableMessages() {
        for (cause in listOf(ConnectException("refused"), SocketTimeoutException("t"), java.net.NoRouteToHostException("n"))) {
            // Each cause is wrapped in a RuntimeException, so mapException has to look at the
            // cause to find the socket failure.
            val mapped = SmbManager.mapException(RuntimeException(cause))
            assertTrue(mapped is SmbNetworkException && mapped.message!!.isNotBlank())
        }
    }
}
