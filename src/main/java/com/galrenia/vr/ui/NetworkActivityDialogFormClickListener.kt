/*
 * Click listener for the credentials dialog that hands the activity, dialog, host IP, the user,
 * password and domain fields, the remember checkbox and the clicked view to
 * NetworkActivity.onConfirmClicked.
 */
package com.galrenia.vr.ui

import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import androidx.appcompat.app.AlertDialog

class NetworkActivityDialogFormClickListener(
    val activity: NetworkActivity,
    val dialog: AlertDialog,
    val ip: String,
    val userField: EditText,
    val passwordField: EditText,
    val domainField: EditText,
    val rememberBox: CheckBox
) : View.OnClickListener {
    override fun onClick(view: View?) {
        NetworkActivity.onConfirmClicked(activity, dialog, ip, userField, passwordField, domainField, rememberBox, view)
    }
}
