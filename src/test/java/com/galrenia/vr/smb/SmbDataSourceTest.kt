/*
 * Reads a file from the user share through SmbDataSource and compares the bytes with the file
 * written on disk. readAll follows the open, read until end of input, close order. It also checks
 * that the length reported by open equals the number of bytes read. A single source instance
 * serves two opens, one after the other.
 */
package com.galrenia.vr.smb

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.datasource.DataSpec
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SmbDataSourceTest {
    /**
     * Keeps reading until the source signals end of input. It then closes the source and checks
     * that the bytes read equal the length that open reported.
     */
    private fun readAll(source: SmbDataSource, spec: DataSpec): ByteArray {
        val length = source.open(spec)
        val out = java.io.ByteArrayOutputStream()
        val buf = ByteArray(100_000)
        while (true) {
            val n = source.read(buf, 0, buf.size)
            if (n == C.RESULT_END_OF_INPUT) break
            out.write(buf, 0, n)
        }
        source.close()
        assertEquals(length, out.size().toLong())
        return out.toByteArray()
    }

    @Test
    fun readsTheRightBytesAtAnOffset() {
        val f = SambaTestServer.freshFolder(SambaTestServer.userDir)
        // Each byte depends on its index, so a read from a wrong offset gives different bytes and
        // fails the comparison.
        val bytes = ByteArray(6_000_000) { (it * 31 + it / 7).toByte() }
        File(SambaTestServer.userDir, "$f/v 1.mp4").writeBytes(bytes)
        // The file name contains a space, so buildSmbUri has to encode it.
        val uri = Uri.parse(SmbManager.buildSmbUri(SambaTestServer.HOST, "private", "$f/v 1.mp4"))
        // The same source with user credentials is used for both reads below.
        val source = SmbDataSource(SambaTestServer.USER)
        // 跨越首块与后续大块的读取
        assertArrayEquals(bytes.copyOfRange(1_000_003, bytes.size), readAll(source, DataSpec(uri, 1_000_003, C.LENGTH_UNSET.toLong())))
        // 关闭后再开（句柄复用）并限定长度
        assertArrayEquals(bytes.copyOfRange(5_999_000, 5_999_100), readAll(source, DataSpec(uri, 5_999_000, 100)))
    }
}
