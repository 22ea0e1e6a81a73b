/*
 * Handles a successful rename: it toasts the new name and reloads directoryUrl; it neither resets
 * davRequesting nor checks the current tab.
 */
package com.galrenia.vr.ui

import com.galrenia.vr.R

internal class RenameDavDone(
    private val networkActivity: NetworkActivity,
    private val newName: String,
    private val directoryUrl: String,
) : () -> Unit {

    override fun invoke() {
    networkActivity.toast(networkActivity.getString(R.string.dav_ops_rename_done_fmt, newName))
    networkActivity.browseDavDirectory(directoryUrl)
    }
}
