/*
 * Checks how ServerApi turns server replies into results or ApiException codes and messages. The
 * first test talks to the account server that the base class sets up as `server`, and it changes
 * that server's state, such as its latest version. The second test points ServerApi at a raw
 * loopback HttpServer through a system property, then scripts the status and body of each reply.
 * After that server is stopped, it checks the message shown when the connection fails.
 */
package com.galrenia.vr.account

import com.galrenia.vr.StandInTest
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.AccountServer

@RunWith(RobolectricTestRunner::class)
class ServerApiTest : StandInTest() {
    /**
     * Returns the exception's code and message. A call that succeeds hits `error`, whose
     * IllegalStateException is not caught here, so the test fails.
     */
    private fun apiError(call: () -> Unit): Pair<Int, String?> =
        try { call(); error("no error") } catch (e: ServerApi.ApiException) { e.code to e.message }

    @Test fun envelopeCodesBecomeApiExceptions() {
        // The token from the first registration is used later for the password change and the
        // heartbeat.
        val token = ServerApi.register("13500000001", "secret1").token
        assertEquals(1001 to "该手机号已注册", apiError { ServerApi.register("13500000001", "secret1") })
        assertEquals(1004, apiError { ServerApi.me("") }.first)
        // An empty token and a token the server never issued both give code 1004.
        assertEquals(1004, apiError { ServerApi.me("forged") }.first)
        assertEquals(1002, apiError { ServerApi.changePassword(token, "wrong1", "secret2") }.first)
        ServerApi.changePassword(token, "secret1", "secret2")
        // After the password change, the token issued at registration is rejected with 1004.
        assertEquals(1004, apiError { ServerApi.heartbeat(token, 10) }.first)
        // The phone number is accepted even with spaces around it.
        assertEquals("申请已提交，客服将尽快联系你", ServerApi.requestPasswordReset(" 13500000001 "))
        // This is null until the server has a latest version. The download URL appears once one is
        // set.
        assertNull(ServerApi.latestAppDownloadUrl())
        server.latestVersion = AccountServer.AppVersion(55, "1.1.53", downloadUrl = "https://dl.example/a.apk")
        assertEquals("https://dl.example/a.apk", ServerApi.latestAppDownloadUrl())
    }

    @Test fun repliesThatAreNotAnEnvelope() {
        var status = 200
        var reply = ""
        // Port 0 on the loopback address lets the system pick a free port.
        val raw = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        raw.createContext("/") { ex ->
            val bytes = reply.toByteArray()
            // In HttpServer, a length of -1 means the reply has no body.
            ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        raw.start()
        System.setProperty(ServerApi.SERVER_PROPERTY, "http://127.0.0.1:${raw.address.port}")
        try {
            status = 502
            // A status that is not a success status gives code -1, with the HTTP status in the
            // message.
            assertEquals(-1 to "服务器无响应（HTTP 502）", apiError { ServerApi.me("t") })
            status = 200; reply = "<html>"
            // A body that is not JSON gives code -1 and a generic message.
            assertEquals(-1 to "服务器返回异常", apiError { ServerApi.me("t") })
            reply = """{"message":"维护中"}"""
            // JSON without a code still gives -1 and uses the server's own message text.
            assertEquals(-1 to "维护中", apiError { ServerApi.me("t") })
            // code 0 without data: the parsers' defaults
            reply = """{"code":0}"""
            assertEquals(ServerApi.HeartbeatResult(0, 1800, -1, false, ""), ServerApi.heartbeat("t", 5))
        } finally {
            raw.stop(0)
        }
        // The property still names the stopped server's port, so the connection fails and
        // friendlyMessage maps it to the network hint.
        val e = runCatching { ServerApi.me("t") }.exceptionOrNull()!!
        assertEquals("无法连接服务器，请检查网络", ServerApi.friendlyMessage(e))
    }
}
