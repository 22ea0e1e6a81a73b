/*
 * Checks storage access and helps obtain it. hasAccess picks its check by SDK level,
 * showAllFilesDialog explains the request and forwards the user's choice, and openAllFilesSettings
 * opens the system page on Android 11+. legacyRuntimePermissions supplies the two permissions that
 * hasAccess checks on older versions.
 */
package com.galrenia.vr.util

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import com.galrenia.vr.R

/**
 * 存储访问权限：Android 11+ 需要「所有文件访问权限」，更早的版本用读写存储运行时权限。
 */
object StorageAccess {

    /** Android 11+ 查主存储（即扫描根）的「所有文件访问权限」。 */
    fun hasAccess(context: Context): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Checks the manager state for the primary external storage directory specifically.
            Environment.isExternalStorageManager(Environment.getExternalStorageDirectory())
        } else {
            // Both read and write must be granted; one missing grant makes the result false.
            legacyRuntimePermissions().all {
                ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
            }
        }

    /** 说明为何需要所有文件访问权限；确认走 [onGrant]，取消走 [onDeny]。 */
    fun showAllFilesDialog(activity: Activity, onGrant: () -> Unit, onDeny: () -> Unit) {
        // On a finishing or destroyed activity nothing is shown and neither callback runs.
        if (activity.isFinishing || activity.isDestroyed) return
        // Because the dialog is not cancelable, the user must press a button, so exactly one
        // callback fires.
        AlertDialog.Builder(activity)
            .setTitle(R.string.local_storage_access_title)
            .setMessage(R.string.local_storage_access_msg)
            .setCancelable(false)
            .setPositiveButton(R.string.local_storage_access_go) { _, _ -> onGrant() }
            .setNegativeButton(R.string.common_cancel) { _, _ -> onDeny() }
            .show()
    }

    /** 打开本应用的「所有文件访问权限」设置页；不支持时退到通用列表页。 */
    fun openAllFilesSettings(activity: Activity) {
        // Below Android 11 this settings page does not exist, so nothing happens.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return
        try {
            activity.startActivity(
                Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION)
                    .setData(Uri.parse("package:" + activity.packageName))
            )
        } catch (_: Exception) {
            // If the per-app page cannot open, the general all-files list is tried; a second
            // failure is swallowed.
            try {
                activity.startActivity(Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION))
            } catch (_: Exception) { }
        }
    }

    fun legacyRuntimePermissions(): Array<String> = arrayOf(
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE
    )
}
