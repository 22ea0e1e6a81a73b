package com.galrenia.vr.net

import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Files
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** WebDavClient 对本机 rclone WebDAV 服务器（tools/webdav-server.sh，仅 127.0.0.1）的测试。 */
@RunWith(RobolectricTestRunner::class)
class WebDavClientTest {
    companion object {
        private const val USER = "dav"
        private const val PASS = "secret"
        private lateinit var server: Process
        private lateinit var root: File
        private lateinit var base: String

        fun freePort(): Int = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { it.localPort }

        @BeforeClass @JvmStatic
        fun startServer() {
            root = Files.createTempDirectory("dav").toFile()
            val port = freePort()
            server = ProcessBuilder("bash", "tools/webdav-server.sh", "$port", USER, PASS, root.path)
                .redirectErrorStream(true).redirectOutput(File("target/webdav-server.log")).start()
            base = "http://127.0.0.1:$port/"
            val deadline = System.currentTimeMillis() + 120_000
            while (true) {
                try { Socket().use { it.connect(InetSocketAddress("127.0.0.1", port), 500) }; return } catch (_: Exception) {}
                if (!server.isAlive || System.currentTimeMillis() > deadline) fail("WebDAV server did not start, see target/webdav-server.log")
                Thread.sleep(200)
            }
        }

        @AfterClass @JvmStatic
        fun stopServer() {
            server.destroy()
            root.deleteRecursively()
        }
    }

    private fun kindOf(block: () -> Unit): WebDavErrorKind? =
        try { block(); null } catch (e: WebDavException) { e.kind }

    @Test
    fun urlHelpersAndFileKinds() {
        assertEquals("http://h:8080/dav/", WebDavClient.normalizeBaseUrl(" http://h:8080/dav "))
        assertNull(WebDavClient.normalizeBaseUrl("ftp://h/"))
        assertNull(WebDavClient.normalizeBaseUrl("http:///nohost"))
        assertEquals("http://h/dav/a/", WebDavClient.parentUrl("http://h/dav/a/b%20c/", "http://h/dav/"))
        assertNull(WebDavClient.parentUrl("http://h/dav/", "http://h/dav"))
        assertNull(WebDavClient.parentUrl("http://h/other/x/", "http://h/dav/"))
        assertEquals("http://h/d/a%20b%2B%E4%B8%AD/", WebDavClient.childUrl("http://h/d", "a b+中", true))
        assertEquals("/d/a+b 中", WebDavClient.displayPath("http://h/d/a+b%20%E4%B8%AD"))
        assertEquals("", WebDavClient.formatSize(0))
        assertEquals("1.5 KB", WebDavClient.formatSize(1536))
        assertEquals("2.50 MB", WebDavClient.formatSize(2_621_440))
        assertEquals("3.00 GB", WebDavClient.formatSize(3L shl 30))
        assertTrue(WebDavClient.isVideoFile("A.MKV") && WebDavClient.isVideoFile("live", "application/vnd.apple.mpegurl"))
        assertFalse(WebDavClient.isVideoFile("a.txt", "text/plain"))
        assertTrue(WebDavClient.isImageFile("a.webp") && WebDavClient.isImageFile("a.tif") && WebDavClient.isImageFile("x", "image/png"))
    }

    @Test
    fun listParsesMultiStatus() {
        File(root, "list/sub dir").mkdirs()
        File(root, "list/a+b 中.mp4").writeBytes(ByteArray(2048))
        File(root, "list/sub dir/p.png").writeBytes(ByteArray(10))
        val entries = WebDavClient.list(base + "list", USER, PASS).sortedBy { it.name }
        assertEquals(listOf("a+b 中.mp4", "sub dir"), entries.map { it.name })
        val (video, dir) = entries
        assertTrue(!video.isDirectory && video.size == 2048L && video.mimeType.startsWith("video/"))
        assertTrue(dir.isDirectory)
        assertEquals(base + "list/sub%20dir/", dir.href)
        val inner = WebDavClient.list(dir.href, USER, PASS).single()
        assertEquals("p.png" to base + "list/sub%20dir/p.png", inner.name to inner.href)
        assertEquals(base + "list/", WebDavClient.parentUrl(dir.href, base))
    }

    @Test
    fun errorKinds() {
        assertEquals(WebDavErrorKind.AUTH, kindOf { WebDavClient.list(base, USER, "wrong") })
        assertEquals(WebDavErrorKind.NOT_FOUND, kindOf { WebDavClient.list(base + "missing/", USER, PASS) })
        assertEquals(WebDavErrorKind.NETWORK, kindOf { WebDavClient.list("http://127.0.0.1:${freePort()}/", USER, PASS) })
    }

    @Test
    fun mkcolCopyMoveDelete() {
        File(root, "ops").mkdirs()
        File(root, "ops/v.mp4").writeText("video")
        val dir = WebDavClient.childUrl(base + "ops/", "new folder", true)
        WebDavClient.mkcol(dir, USER, PASS)
        assertTrue(File(root, "ops/new folder").isDirectory)
        WebDavClient.copy(base + "ops/v.mp4", dir + "v.mp4", USER, PASS)
        assertEquals("video", String(WebDavClient.getBytes(dir + "v.mp4", USER, PASS)))
        // Overwrite: F 时目标已存在须失败，T 时覆盖
        assertEquals(WebDavErrorKind.SERVER, kindOf { WebDavClient.move(base + "ops/v.mp4", dir + "v.mp4", USER, PASS) })
        WebDavClient.move(base + "ops/v.mp4", dir + "w.mp4", USER, PASS)
        assertFalse(File(root, "ops/v.mp4").exists())
        WebDavClient.move(dir + "w.mp4", dir + "v.mp4", USER, PASS, overwrite = true)
        assertEquals(listOf("v.mp4"), File(root, "ops/new folder").list()!!.toList())
        WebDavClient.delete(dir, USER, PASS)
        assertFalse(File(root, "ops/new folder").exists())
    }
}
