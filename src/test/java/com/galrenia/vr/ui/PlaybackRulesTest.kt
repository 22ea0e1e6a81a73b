/*
 * Checks pure playback rules without a player: subtitle byte decoding, cue timestamp shifting for
 * several subtitle formats, subtitle style transforms, and the PlaybackMemory store. The subtitle
 * tests call the helper directly and compare strings. The memory test runs save, load and clear in
 * order against the Robolectric application, because each step reads what the one before it
 * stored.
 */
package com.galrenia.vr.ui

import com.galrenia.vr.playback.PlaybackMemory
import com.galrenia.vr.ui.PlaybackSubtitleHelper.SubtitleStyle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PlaybackRulesTest {

    @Test
    fun subtitleDecodingAndTimestampShifting() {
        val h = PlaybackSubtitleHelper
        // The result has no trace of the three leading bytes: they are dropped before the UTF-8
        // text is returned.
        assertEquals("字幕", h.decodeSubtitleBytes(byteArrayOf(0xEF.toByte(), 0xBB.toByte(), 0xBF.toByte()) + "字幕".toByteArray()))
        // The same characters encoded as GBK still come back unchanged, so decoding is not fixed
        // to UTF-8.
        assertEquals("字幕", h.decodeSubtitleBytes("字幕".toByteArray(charset("GBK"))))
        // Two shifts are joined into one expected cue line. 00:00:01,000 plus 1500 ms gives
        // 00:00:02,500. 00:00:00,400 minus 1000 ms would go negative and is clamped to
        // 00:00:00,000.
        assertEquals("00:00:02,500 --> 00:00:00,000",
            h.shiftTimestamps("00:00:01,000 --> 00:00:00,400", "application/x-subrip", 1500)!!.substringBefore(" -->") +
                " --> " + h.shiftTimestamps("00:00:00,400", "application/x-subrip", -1000))
        // Shifting carries across the hour: 00:59:59.750 plus 500 ms gives 01:00:00.250, and
        // 01:00:00.500 gives 01:00:01.000. The WEBVTT header passes through untouched.
        assertEquals("WEBVTT\n01:00:00.250 --> 01:00:01.000", h.shiftTimestamps("WEBVTT\n00:59:59.750 --> 01:00:00.500", "text/vtt", 500))
        // SSA times use centiseconds: 1.25 s plus 333 ms is 1.583 s and is written as 1.58; 2.00
        // becomes 2.33. The time-like text after the last comma is dialogue, so it is not shifted.
        assertEquals("Dialogue: 0,0:00:01.58,0:00:02.33,Default,,0,0,0,,at 0:00:09.00",
            h.shiftTimestamps("Dialogue: 0,0:00:01.25,0:00:02.00,Default,,0,0,0,,at 0:00:09.00", "text/x-ssa", 333))
        // A text with no cue times yields null rather than an unchanged copy.
        assertNull(h.shiftTimestamps("no cues", "application/x-subrip", 100))
        // A MIME type the shifter does not handle also yields null, even though the call itself is
        // valid.
        assertNull(h.shiftTimestamps("<tt/>", "application/ttml+xml", 100))
    }

    @Test
    fun subtitleStyleUpdates() {
        val style = SubtitleStyle()
        // Each update is a function from style to style that changes only one field. Size option
        // index 2 maps to 24 sp here.
        assertEquals(SubtitleStyle(textSizeSp = 24f), SubtitleSizeStyleUpdate(PlaybackSubtitleHelper.SIZE_OPTIONS, 2)(style))
        assertEquals(SubtitleStyle(color = 0xFF00E5FF.toInt()), SubtitleColorStyleUpdate(PlaybackSubtitleHelper.COLOR_OPTIONS, 2)(style))
        // Toggling twice must give back the starting style, so the toggle flips outline and
        // touches nothing else.
        assertEquals(SubtitleStyle(outline = false), SubtitleOutlineToggle(style))
        assertEquals(style, SubtitleOutlineToggle(SubtitleOutlineToggle(style)))
        // Position option 2 maps to a bottom padding fraction of 0.16.
        assertEquals(0.16f, SubtitlePositionStyleUpdate(2)(style).getBottomPaddingFraction())
    }

    @Test
    fun playbackMemoryRoundTrip() {
        val app = RuntimeEnvironment.getApplication()
        // The positional arguments fill the Snapshot fields in declared order; zoomLevel is the
        // one the later copy overrides.
        val snapshot = PlaybackMemory.Snapshot("vr360", "off", 4, true, false)
        val key = PlaybackMemory.keyOf("file:///v.mp4", "v")
        // The key depends only on the URI: a different title gives the same key.
        assertEquals(key, PlaybackMemory.keyOf("file:///v.mp4", "other title"))
        // Nothing has been saved for this key yet, so load returns null.
        assertNull(PlaybackMemory.load(app, key))
        PlaybackMemory.save(app, key, snapshot)
        // saveLast is stored apart from the per-key entry. The per-key load below still returns
        // the original zoom, while loadLast returns 1.
        PlaybackMemory.saveLast(app, snapshot.copy(zoomLevel = 1))
        assertEquals(snapshot, PlaybackMemory.load(app, key))
        assertEquals(1, PlaybackMemory.loadLast(app)!!.zoomLevel)
        // After clear, loadLast returns null.
        PlaybackMemory.clear(app)
        assertNull(PlaybackMemory.loadLast(app))
    }
}
