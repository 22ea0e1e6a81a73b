/*
 * Runs when a folder-creation request has completed. It clears the busy flag and closes the DAV
 * dialogs, then picks one toast from the paste outcome it was built with, and finally reloads
 * directoryUrl. A non-null single is checked before multi, so only one of them is ever reported.
 * With neither, only the folder-created message appears.
 */
package com.galrenia.vr.ui

import com.galrenia.vr.R
import com.galrenia.vr.net.WebDavException

/**
 * pasted and failed are item counts from the paste step, and failure is the error to describe when
 * nothing was pasted.
 */
internal class CreateDavFolderDone(
    private val networkActivity: NetworkActivity,
    private val single: NetworkActivity.DavClipboard?,
    private val pasted: Int,
    private val folderName: String,
    private val failure: WebDavException?,
    private val multi: List<NetworkActivity.DavClipboard>?,
    private val failed: Int,
    private val directoryUrl: String,
) : () -> Unit {

    override fun invoke() {
    networkActivity.davRequesting = false
    networkActivity.dismissDavDialogs()
    when {
        // A value of zero falls through to either the failure message or the plain folder-created
        // message.
        single != null -> if (pasted > 0) {
            // Only a cut clears the single clipboard, so a copied item stays available to paste
            // again.
            if (single.isCut) {
                networkActivity.davClipboard = null
            }
            networkActivity.toast(
                networkActivity.getString(
                    R.string.dav_ops_new_folder_paste_done_fmt,
                    folderName,
                    single.name,
                ),
            )
        } else {
            if (failure != null) {
                networkActivity.toast(
                    networkActivity.getString(
                        R.string.dav_ops_new_folder_paste_failed_fmt,
                        networkActivity.davOperationErrorMessage(failure),
                    ),
                )
            } else {
                // With nothing pasted and no recorded failure, the new folder is still reported as
                // created.
                networkActivity.toast(
                    networkActivity.getString(
                        R.string.dav_ops_new_folder_done_fmt,
                        folderName,
                    ),
                )
            }
        }

        // failed == 0 is tested first, so an empty batch (0 pasted, 0 failed) still reports done
        // and clears the multi clipboard.
        multi != null -> if (failed == 0) {
            networkActivity.davMultiClipboard = null
            networkActivity.toast(
                networkActivity.getString(
                    R.string.dav_ops_new_folder_batch_paste_done_fmt,
                    folderName,
                    pasted,
                ),
            )
        } else if (pasted > 0) {
            networkActivity.toast(
                networkActivity.getString(
                    R.string.dav_ops_new_folder_batch_paste_partial_fmt,
                    folderName,
                    pasted,
                    failed,
                ),
            )
        } else {
            // Nothing was pasted, so this shows failure's message, or the generic network error
            // when no exception was kept.
            networkActivity.toast(
                networkActivity.getString(
                    R.string.dav_ops_new_folder_paste_failed_fmt,
                    failure?.let { networkActivity.davOperationErrorMessage(it) }
                        ?: networkActivity.getString(R.string.l18n_dav_error_network),
                ),
            )
        }

        else -> networkActivity.toast(
            networkActivity.getString(R.string.dav_ops_new_folder_done_fmt, folderName),
        )
    }
    // The listing reloads only while tab 1 is current; on any other tab only the toast appears.
    if (networkActivity.currentTab == 1) {
        networkActivity.browseDavDirectory(directoryUrl)
    }
    }
}
