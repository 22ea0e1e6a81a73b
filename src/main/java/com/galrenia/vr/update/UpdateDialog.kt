/*
 * Builds and shows the update prompt from an UpdateInfo, choosing between downloadUrl and
 * lanzouUrl and giving the chosen URL to openInBrowser when the positive button is pressed. With
 * forceUpdate set, back presses and outside taps cannot dismiss the dialog and there is no
 * negative button.
 */
package com.galrenia.vr.update

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.galrenia.vr.R

/**
 * 版本更新对话框：显示新版本号与更新说明，「立即更新」在浏览器打开下载页。
 * 强制更新时不可取消，也没有「稍后」。
 */
object UpdateDialog {

    fun show(activity: Activity, info: UpdateChecker.UpdateInfo): AlertDialog {
        // 没有直接下载链接时改用蓝奏云链接，并在说明里附上提取码
        val useLanzou = info.downloadUrl.isBlank() && info.lanzouUrl.isNotBlank()
        // For example, a blank downloadUrl with a set lanzouUrl gives lanzouUrl. If both are
        // blank, the blank downloadUrl is still used.
        val url = if (useLanzou) info.lanzouUrl else info.downloadUrl
        val message = StringBuilder(info.changelog.ifBlank { activity.getString(R.string.update_no_changelog) })
        if (useLanzou && info.lanzouPassword.isNotBlank()) {
            message.append("\n\n").append(activity.getString(R.string.update_lanzou_password_fmt, info.lanzouPassword))
        }
        val builder = AlertDialog.Builder(activity)
            .setTitle(activity.getString(R.string.update_title_fmt, info.versionName))
            .setMessage(message)
            .setCancelable(!info.forceUpdate)
            .setPositiveButton(R.string.update_now) { _, _ -> openInBrowser(activity, url) }
        if (!info.forceUpdate) builder.setNegativeButton(R.string.update_later, null)
        return builder.show()
    }

    private fun openInBrowser(activity: Activity, url: String) {
        try {
            // Any exception from startActivity, such as no app handling the URL, ends in a short
            // toast instead of a crash.
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: Exception) {
            Toast.makeText(activity, R.string.consent_open_failed, Toast.LENGTH_SHORT).show()
        }
    }
}
