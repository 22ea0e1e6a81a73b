/*
 * Shows an alert dialog whose message lists label and value pairs, one per line. It also provides
 * formatters for byte sizes, timestamps and file-type labels that produce such values.
 */
package com.galrenia.vr.util

import android.app.Activity
import androidx.appcompat.app.AlertDialog
import com.galrenia.vr.R
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 「详细信息」对话框 + 通用大小/时间/类型格式化工具。
 *
 * 接受已格式化好的字段列表，dialog 只负责排版。
 */
object FileDetailsDialog {

  fun show(activity: Activity, title: String, fields: List<Pair<String, String>>) {
    // Returns without showing anything when the activity is finishing or destroyed, so no dialog
    // is attached to an activity that is going away.
    if (activity.isFinishing || activity.isDestroyed) return
    val sb = StringBuilder()
    fields.forEachIndexed { i, (k, v) ->
      if (i > 0) sb.append('\n')
      // A blank value is shown as a dash.
      sb.append(k).append("：").append(v.ifBlank { "—" })
    }
    AlertDialog.Builder(activity)
      .setTitle(title)
      .setMessage(sb.toString().trim())
      .setPositiveButton(R.string.common_confirm, null)
      .show()
  }

  /**
   * Uses 1024-based units. For example, 1536 becomes "1.5 KB", 5242880 becomes "5.00 MB", and a
   * negative size becomes a dash.
   */
  fun formatSize(bytes: Long): String = when {
    bytes < 0 -> "—"
    bytes < 1024L -> "${bytes} B"
    bytes / 1024.0 < 1024.0 -> String.format(Locale.US, "%.1f KB", bytes / 1024.0)
    bytes / 1024.0 / 1024.0 < 1024.0 -> String.format(Locale.US, "%.2f MB", bytes / 1024.0 / 1024.0)
    else -> String.format(Locale.US, "%.2f GB", bytes / 1024.0 / 1024.0 / 1024.0)
  }

  fun formatTime(millis: Long): String {
    if (millis <= 0L) return "—"
    return try {
      // Formats in the device's default locale and time zone. Zero or negative times return a dash
      // instead.
      SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date(millis))
    } catch (_: Exception) {
      "—"
    }
  }

  /**
   * 文件类型标签。
   *
   * 命中扩展名白名单 → 返回中文标签（视频 / 图片 / 字幕），
   * 否则降级到 mime；都没有就返回"文件"兜底。
   */
  fun typeLabel(name: String, isDirectory: Boolean, mime: String?): String {
    if (isDirectory) return "文件夹"
    // Takes the text after the last dot, or an empty string if there is none. "Clip.MKV" gives
    // "mkv" and maps to the video label. "a.tar.gz" gives "gz", which falls through to the MIME
    // type.
    val ext = name.substringAfterLast('.', "").lowercase()
    return when (ext) {
      in setOf("mp4", "mkv", "mov", "avi", "ts", "webm") -> "视频"
      in setOf("jpg", "jpeg", "jpe", "jfif", "png", "webp", "gif", "bmp", "heic", "heif",
        "avif", "tif", "tiff") -> "图片"
      in setOf("srt", "ass", "ssa", "vtt", "ttml") -> "字幕"
      else -> mime?.takeIf { it.isNotBlank() } ?: "文件"
    }
  }
}
