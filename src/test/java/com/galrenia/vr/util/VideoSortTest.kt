/*
 * Fixes the order VideoSort.sort gives for each mode and direction over one set of folders, videos
 * and a non-video file, and checks the default direction for each mode.
 */
package com.galrenia.vr.util

import org.junit.Assert.assertEquals
import org.junit.Test

class VideoSortTest {
    private data class F(val name: String, val dir: Boolean = false, val size: Long = 0, val time: Long = 0)

    private val items = listOf(
        F("b10.mp4", size = 3, time = 1), F("b2.mp4", size = 1, time = 3), F("trip_360.mkv", size = 2, time = 2),
        F("notes.txt", size = 9, time = 9), F("Zdir", dir = true), F("adir", dir = true)
    )

    /**
     * Runs the sort through accessor lambdas, with video detection from VideoSort.isVideoFileName,
     * and keeps only the names so whole orders can be compared.
     */
    private fun sort(mode: VideoSortMode, order: SortOrder, vrFirst: Boolean) = VideoSort.sort(
        items, mode, vrFirst, nameOf = { it.name }, isDirOf = { it.dir }, isVideoOf = { VideoSort.isVideoFileName(it.name) },
        modifiedOf = { it.time }, sizeOf = { it.size }, order = order
    ).map { it.name }

    @Test
    fun ordersKeepFoldersFirstByNameThenVrThenVideos() {
        // Folders come first and notes.txt comes last in every case, even at size 9 under SIZE
        // DESC. Under NAME ASC b2 comes before b10, so numbers compare by value. With vrFirst,
        // trip_360.mkv comes ahead of b2 under DATE DESC although its time of 2 is lower.
        assertEquals(listOf("adir", "Zdir", "trip_360.mkv", "b2.mp4", "b10.mp4", "notes.txt"),
            sort(VideoSortMode.NAME, SortOrder.ASC, vrFirst = true))
        assertEquals(listOf("Zdir", "adir", "trip_360.mkv", "b10.mp4", "b2.mp4", "notes.txt"),
            sort(VideoSortMode.NAME, SortOrder.DESC, vrFirst = false))
        assertEquals(listOf("Zdir", "adir", "b10.mp4", "trip_360.mkv", "b2.mp4", "notes.txt"),
            sort(VideoSortMode.SIZE, SortOrder.DESC, vrFirst = false))
        assertEquals(listOf("adir", "Zdir", "b10.mp4", "trip_360.mkv", "b2.mp4", "notes.txt"),
            sort(VideoSortMode.DATE, SortOrder.ASC, vrFirst = false))
        assertEquals(listOf("Zdir", "adir", "trip_360.mkv", "b2.mp4", "b10.mp4", "notes.txt"),
            sort(VideoSortMode.DATE, SortOrder.DESC, vrFirst = true))
        assertEquals(SortOrder.DESC, VideoSort.defaultOrder(VideoSortMode.SIZE))
        assertEquals(SortOrder.ASC, VideoSort.defaultOrder(VideoSortMode.NAME))
    }
}
