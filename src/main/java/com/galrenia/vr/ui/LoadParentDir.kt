/*
 * Callback that loads the parent of the current path into the move-target listing, forwarding its
 * Ref cells and views unchanged.
 */
package com.galrenia.vr.ui

import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import kotlin.jvm.internal.Ref

internal class LoadParentDir(
    private val path: String,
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
        // substringBeforeLast drops the last segment, so "share/a/b" loads "share/a", and a
        // slash-free "share" yields the empty string through the default argument.
        SmbBrowserActivity.loadMoveTargetDir(
            targetPath, loading, requestSeq, progress, listContainer,
            activity, pathView, dialog,
            path.substringBeforeLast('/', "")
        )
    }
}
