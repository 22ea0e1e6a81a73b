/*
 * Gives the SMB tests a running local Samba server and its on-disk share directories. freshFolder
 * starts the script once per JVM and clears SmbManager's remembered logins. It then makes a
 * uniquely named folder, so tests neither see each other's files nor reuse each other's sessions.
 */
package com.galrenia.vr.smb

import java.io.File

/** 测试用：确保 tools/samba-test.sh 的本机 smbd（127.0.0.1:445）在跑，并给出共享在磁盘上的目录。 */
object SambaTestServer {
    const val HOST = "127.0.0.1"
    const val GUEST_SHARE = "public"
    const val USER_SHARE = "private"
    val USER = SmbCredentials("smbtest", "smbtest-pw")
    /**
     * The SAMBA_TEST_DIR environment variable overrides the default directory.
     */
    private val dir = File(System.getenv("SAMBA_TEST_DIR") ?: "/tmp/galrenia-samba")
    val guestDir get() = File(dir, "public")
    val userDir get() = File(dir, "share-private")

    /**
     * The start script runs at most once per JVM. A nonzero exit code stops the test.
     */
    private val started by lazy {
        val p = ProcessBuilder("bash", "tools/samba-test.sh", "start").inheritIO().start()
        check(p.waitFor() == 0) { "samba-test.sh start failed" }
    }

    /** 启动服务器、忘掉之前的登录，并在 [share] 目录下建一个本测试独占的空文件夹，返回其名字。 */
    fun freshFolder(share: File): String {
        // Reading the lazy value is what starts the server.
        started
        forgetLogins()
        // A name built from nanoTime keeps the folders of different tests apart on the same share.
        val name = "t" + System.nanoTime()
        File(share, name).mkdirs()
        return name
    }

    /** 忘掉登录过的主机与会话，使访客访问不受前面用账号登录的测试影响。 */
    private fun forgetLogins() {
        SmbManager.clearSessions()
        // Reads the private field through reflection. get(null) works only because the field is
        // static.
        val f = SmbManager::class.java.getDeclaredField("authenticatedHosts").apply { isAccessible = true }
        (f.get(null) as MutableSet<*>).clear()
    }
}
