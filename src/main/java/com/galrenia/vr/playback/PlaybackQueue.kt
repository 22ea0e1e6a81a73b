/*
 * Holds one process-wide playlist, a cursor into it and a set of login credentials, and moves the
 * cursor according to a play mode. setPlaylist and setSingle replace all three together, and clear
 * resets them. select, previous and nextForMode move the cursor and return the item now current,
 * or null when the move is not possible. Each field is @Volatile, so reads on other threads see
 * the latest write.
 */
package com.galrenia.vr.playback

import kotlin.random.Random

object PlaybackQueue {

    @Volatile
    private var list: List<PlayItem> = emptyList()
    @Volatile
    private var index: Int = -1
    @Volatile
    private var credentials: Credentials = Credentials()

    data class Credentials(
        val user: String = "",
        val password: String = "",
        val domain: String = ""
    )

    val size: Int get() = list.size
    val currentIndex: Int get() = index
    val items: List<PlayItem> get() = list
    fun current(): PlayItem? = list.getOrNull(index)

    fun setPlaylist(items: List<PlayItem>, startIndex: Int, credentials: Credentials = Credentials()) {
        // toList copies the items, so later changes to the caller's list do not reach the queue.
        list = items.toList()
        // The start is clamped into range: with 3 items, 7 becomes 2 and -4 becomes 0. An empty
        // list gives -1, which makes every navigation method return null.
        index = if (list.isEmpty()) -1 else startIndex.coerceIn(0, list.lastIndex)
        this.credentials = credentials
    }

    fun setSingle(item: PlayItem, credentials: Credentials = Credentials()) {
        setPlaylist(listOf(item), 0, credentials)
    }

    fun select(selectedIndex: Int): PlayItem? {
        return if (selectedIndex in list.indices) {
            index = selectedIndex
            list[index]
        } else {
            null
        }
    }

    fun previous(): PlayItem? {
        // The cursor stays on the first item when there is nothing before it.
        if (list.isEmpty() || index !in list.indices) return null
        val prev = index - 1
        return if (prev in list.indices) {
            index = prev
            list[index]
        } else {
            null
        }
    }

    fun nextForMode(mode: PlayMode): PlayItem? {
        if (list.isEmpty() || index !in list.indices) return null
        return when (mode) {
            PlayMode.SINGLE_LOOP -> list[index]
            PlayMode.SEQUENCE -> {
                val n = index + 1
                if (n in list.indices) {
                    index = n
                    list[index]
                } else {
                    // At the end the queue does not wrap; the cursor stays on the last item.
                    null
                }
            }
            PlayMode.SHUFFLE -> {
                if (list.size == 1) {
                    list[0]
                } else {
                    var r = Random.nextInt(list.size)
                    // A hit on the current index moves to the next one and wraps: with size 3 and
                    // index 2, r = 2 becomes 0. The item is never repeated, and the item after the
                    // current one is twice as likely to be picked.
                    if (r == index) r = (r + 1) % list.size
                    index = r
                    list[index]
                }
            }
        }
    }

    fun clear() {
        list = emptyList()
        index = -1
        credentials = Credentials()
    }

    fun credentials(): Credentials = credentials
}
