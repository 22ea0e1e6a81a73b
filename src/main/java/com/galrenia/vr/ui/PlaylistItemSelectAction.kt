/*
 * Closes the playlist dialog held in slot 0, plays the chosen item with controls shown, then
 * restarts the hide timer.
 */
package com.galrenia.vr.ui

import androidx.appcompat.app.AlertDialog
import com.galrenia.vr.playback.PlaybackQueue

class PlaylistItemSelectAction(private val dialogHolder: Array<AlertDialog?>, private val index: Int, private val activity: PlayerActivity) : () -> Unit {
    override fun invoke() {
        dialogHolder[0]?.dismiss()
        // Picking the item already playing skips the replay.
        if (index != PlaybackQueue.currentIndex) {
            activity.playItem(index)
            activity.showControls(true)
        }
        activity.resetHideTimer()
    }
}
