/*
 * Checks which names count as subtitle sidecars of a video, how their MIME types are chosen, and
 * that the sidecars are found next to a video on the guest share. The second test writes files
 * that should and should not match into a fresh folder. It then expects only the matching subtitle
 * files, with their share paths.
 */
package com.galrenia.vr.smb

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SmbSubtitleHelperTest {
    @Test
    fun sidecarNamesMatchTheVideoOnly() {
        // Case is ignored, and an extra segment such as a language tag may come between the base
        // name and the extension.
        assertTrue(SmbSubtitleHelper.isSidecarNameFor("Movie.en.SRT", "movie"))
        assertTrue(SmbSubtitleHelper.isSidecarNameFor("movie.vtt", "movie"))
        // The base name must match up to a dot, so movie2 does not belong to movie.
        assertFalse(SmbSubtitleHelper.isSidecarNameFor("movie2.srt", "movie"))
        // An extension that is not a subtitle format is refused.
        assertFalse(SmbSubtitleHelper.isSidecarNameFor("movie.txt", "movie"))
        // An empty base name matches nothing.
        assertFalse(SmbSubtitleHelper.isSidecarNameFor(".srt", ""))
        // A leading dot and upper case are both accepted.
        assertEquals("text/vtt", SmbSubtitleHelper.mimeTypeOf(".VTT"))
        assertEquals("text/x-ssa", SmbSubtitleHelper.mimeTypeOf("ass"))
    }

    @Test
    fun sidecarsAreFoundBesideTheVideoOnTheShare() {
        val f = SambaTestServer.freshFolder(SambaTestServer.guestDir)
        for (n in listOf("movie.mp4", "movie.srt", "Movie.en.ASS", "movie2.srt", "movie.txt")) {
            File(SambaTestServer.guestDir, "$f/$n").writeText("1")
        }
        // The video's own path is passed in, and sidecars are looked up in its folder.
        val subs = SmbManager.listSubtitleSidecars(SambaTestServer.HOST, "public", "$f/movie.mp4", null)
        assertEquals(listOf("Movie.en.ASS" to "text/x-ssa", "movie.srt" to "application/x-subrip"), subs.map { it.name to it.mimeType })
        // The returned path includes the test folder and is relative to the share.
        assertEquals("$f/movie.srt", subs[1].path)
    }
}
