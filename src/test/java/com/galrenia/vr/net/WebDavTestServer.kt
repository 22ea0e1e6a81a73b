/*
 * Runs one local WebDAV server for the whole test JVM. The first read of `base` launches the
 * script on a free loopback port with the fixed user, password and temporary root. It then polls
 * until the port accepts connections. A shutdown hook stops the process and deletes the root
 * directory when the JVM exits.
 */
package com.galrenia.vr.net

import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Files

/** 测试用的本机 WebDAV 服务器（tools/webdav-server.sh，rclone，仅 127.0.0.1）：首次使用时启动，JVM 退出时停止。 */
object WebDavTestServer {
    const val USER = "dav"
    const val PASS = "secret"
    val root: File = Files.createTempDirectory("dav").toFile()
    /**
     * Lazy, so the server starts only once, and only if a test reads `base`.
     */
    val base: String by lazy { start() }

    /**
     * Binds a system-chosen loopback port, closes the socket and returns the number. Another
     * process could take the port before it is used.
     */
    fun freePort(): Int = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { it.localPort }

    private fun start(): String {
        val port = freePort()
        val server = ProcessBuilder("bash", "tools/webdav-server.sh", "$port", USER, PASS, root.path)
            .redirectErrorStream(true).redirectOutput(File("target/webdav-server.log")).start()
        Runtime.getRuntime().addShutdownHook(Thread {
            server.destroy()
            root.deleteRecursively()
        })
        // Startup may take up to 120 s.
        val deadline = System.currentTimeMillis() + 120_000
        while (true) {
            try {
                // A connection within 500 ms means the server is listening, and its base URL is
                // returned.
                Socket().use { it.connect(InetSocketAddress("127.0.0.1", port), 500) }
                return "http://127.0.0.1:$port/"
            } catch (_: Exception) {}
            // Polling stops with an error as soon as the process has exited or the deadline has
            // passed.
            check(server.isAlive && System.currentTimeMillis() < deadline) { "WebDAV server did not start, see target/webdav-server.log" }
            Thread.sleep(200)
        }
    }
}
