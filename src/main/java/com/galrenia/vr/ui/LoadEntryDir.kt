/*
 * Callback that loads a chosen directory entry into the move-target listing. It forwards its
 * shared Ref cells and views unchanged to SmbBrowserActivity.loadMoveTargetDir, using dir.path as
 * the directory to load.
 */
package com.galrenia.vr.ui

import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.galrenia.vr.smb.SmbEntry

import kotlin.jvm.internal.Ref

internal class LoadEntryDir(
    private val dir: SmbEntry,
    private val targetPath: Ref.ObjectRef<String>,
    private val loading: Ref.BooleanRef,
    private val requestSeq: Ref.IntRef,
    private val progress: ProgressBar,
    private val listContainer: LinearLayout,
    private val activity: SmbBrowserActivity,
    private val pathView: TextView,
    private val dialog: AlertDialog
) : () -> Unit {
    override fun invoke() {
        // The Ref cells are passed as objects, not unwrapped values, so writes through them are
        // seen by any other holder of the same cells.
        SmbBrowserActivity.loadMoveTargetDir(
            targetPath, loading, requestSeq, progress, listContainer,
            activity, pathView, dialog, dir.path
        )
    }
}
