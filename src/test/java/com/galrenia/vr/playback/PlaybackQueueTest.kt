/*
 * Checks PlaybackQueue's shared global state: clamping of the start index, next-item choice for
 * each play mode, and stepping back. Each setPlaylist or setSingle call replaces the queue and its
 * current index. The test relies on this to reset the state between steps.
 */
package com.galrenia.vr.playback

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test

class PlaybackQueueTest {
    private val items = (0..3).map { PlayItem("file:///v$it.mp4", "v$it") }

    @Test
    fun nextForEachPlayModeAndPrevious() {
        // A start index of 9 in a list of four is clamped to the last index, 3.
        PlaybackQueue.setPlaylist(items, 9)
        assertEquals(3, PlaybackQueue.currentIndex)
        // SEQUENCE at the last item gives null and leaves the index where it was.
        assertNull(PlaybackQueue.nextForMode(PlayMode.SEQUENCE))
        assertEquals(3, PlaybackQueue.currentIndex)
        assertEquals(items[3], PlaybackQueue.nextForMode(PlayMode.SINGLE_LOOP))
        repeat(20) {
            val before = PlaybackQueue.currentIndex
            // Over 20 draws, SHUFFLE never returns the item that is current at the time.
            assertNotEquals(items[before], PlaybackQueue.nextForMode(PlayMode.SHUFFLE))
        }
        PlaybackQueue.setPlaylist(items, 0)
        // previous at index 0 gives null.
        assertNull(PlaybackQueue.previous())
        assertEquals(items[1], PlaybackQueue.nextForMode(PlayMode.SEQUENCE))
        assertEquals(items[0], PlaybackQueue.previous())
        PlaybackQueue.setSingle(items[2])
        // With one item, SHUFFLE can only return that item.
        assertEquals(items[2], PlaybackQueue.nextForMode(PlayMode.SHUFFLE))
    }
}
