/*
 * Decides whether a newer build of the app is published by sending the installed versionCode to a
 * version endpoint and comparing it with the versionCode in the JSON reply. checkForUpdate runs
 * fetchAndCompare on a one-off background thread, turns any thrown exception into Result.Failed,
 * and posts the outcome to the main thread. fetchAndCompare reads currentVersionCode once and uses
 * that value both in the query string and in the comparison. The JSON checks in fetchAndCompare
 * end in one of the three Result cases, and UpdateInfo carries the server fields when an update
 * exists. deviceSummary reuses the version helpers to fill a formatted device description.
 */
package com.galrenia.vr.update

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.galrenia.vr.BuildConfig
import com.galrenia.vr.R
import com.galrenia.vr.account.ServerApi
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * 自动更新检测器
 *
 * 原理：
 *  1. 读取当前 App 的 versionCode
 *  2. 向更新接口发送 GET 请求
 *  3. 服务器返回 JSON（code, message, data{versionCode, versionName, changelog, downloadUrl, lanzouUrl, lanzouPassword, forceUpdate}）
 *  4. 客户端把服务器最新 versionCode 与当前 versionCode 对比
 *     - 当服务器版本 > 当前版本时，返回 Available
 *     - 其他情况返回 UpToDate
 *
 * 全程异步（通过 ExecutorService 在后台线程跑），不阻塞 UI。
 * 无任何第三方库，使用 Android 系统自带的 HttpURLConnection。
 */
object UpdateChecker {

    private const val TAG = "UpdateChecker"

    private const val VERSION_API_PATH = "/api/app/version"

    /**
     * Applied separately to opening the connection and to waiting for response data, in
     * milliseconds.
     */
    private const val CONNECT_TIMEOUT_MS = 5000
    private const val READ_TIMEOUT_MS = 5000

    /** 更新检测结果 */
    sealed class Result {
        /** 有新版本可更新 */
        data class Available(val info: UpdateInfo) : Result()

        /** 当前已是最新版本 */
        object UpToDate : Result()

        /** 检测失败（网络错误、服务器错误等），message 为用户可读的错误说明 */
        data class Failed(val message: String) : Result()
    }

    /**
     * 服务器返回的版本更新信息
     */
    data class UpdateInfo(
        val versionCode: Int,
        val versionName: String,
        val changelog: String,
        val downloadUrl: String,
        val forceUpdate: Boolean,
        val lanzouUrl: String = "",
        val lanzouPassword: String = ""
    )

    /**
     * 获取当前 App 的 versionName
     */
    fun currentVersionName(context: Context): String {
        return try {
            val pm = context.packageManager
            val info = pm.getPackageInfo(context.packageName, 0)
            // A null versionName in the package info falls back to the build-time name, just as a
            // missing package does.
            info.versionName ?: BuildConfig.VERSION_NAME
        } catch (_: PackageManager.NameNotFoundException) {
            BuildConfig.VERSION_NAME
        }
    }

    /**
     * 获取当前 App 的 versionCode
     */
    fun currentVersionCode(context: Context): Int {
        return try {
            val pm = context.packageManager
            val info = pm.getPackageInfo(context.packageName, 0)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // longVersionCode is a Long; toInt keeps only its low 32 bits so the value fits
                // the Int comparison in fetchAndCompare.
                info.longVersionCode.toInt()
            } else {
                @Suppress("DEPRECATION")
                info.versionCode
            }
        } catch (_: PackageManager.NameNotFoundException) {
            // If the package cannot be found, this fallback is both sent to the server and used in
            // the comparison, so any server versionCode above BuildConfig.VERSION_CODE reports an
            // update.
            BuildConfig.VERSION_CODE
        }
    }

    /**
     * 异步检查更新，回调 [callback] 在主线程被调用。
     *
     * 出错时返回异常信息，无信息时返回通用的网络错误说明。
     *
     * @param context    Context（非 null，会 getApplicationContext）
     * @param callback   Result 回调
     */
    fun checkForUpdate(context: Context, callback: (Result) -> Unit) {
        val appContext = context.applicationContext
        // A new single-thread executor is made for every call and shut down by its own task once
        // the result is posted, so repeated calls do not share a thread.
        val executor = Executors.newSingleThreadExecutor()
        executor.execute {
            val result: Result = try {
                fetchAndCompare(appContext)
            } catch (e: Exception) {
                Log.w(TAG, "检查更新失败：${e.message}")
                // Exceptions without a message, for example some I/O failures, are reported with
                // the generic network-error string instead of an empty text.
                val msg = e.message ?: appContext.getString(R.string.p18n_update_network_error)
                Result.Failed(msg)
            }
            // 回到主线程
            val mainHandler = Handler(Looper.getMainLooper())
            // The callback is posted to the main looper, so callers can touch UI directly inside
            // it.
            mainHandler.post { callback(result) }
            executor.shutdown()
        }
    }

    /**
     * 同步方式获取更新信息（内部使用）
     */
    private fun fetchAndCompare(context: Context): Result {
        val localVersionCode = currentVersionCode(context)
        // The server base comes from a JVM system property when set; with a base of host and local
        // code 12 the request becomes host/api/app/version?versionCode=12.
        val host = System.getProperty(ServerApi.SERVER_PROPERTY) ?: "https://app-update.example"
        val url = "$host$VERSION_API_PATH?versionCode=$localVersionCode"

        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = CONNECT_TIMEOUT_MS
        conn.readTimeout = READ_TIMEOUT_MS
        conn.requestMethod = "GET"
        conn.setRequestProperty("Accept", "application/json")
        conn.instanceFollowRedirects = true

        return try {
            // Reading responseCode performs the request; non-2xx codes fail here before any body
            // is read, and the finally block still disconnects on these early returns.
            val responseCode = conn.responseCode
            if (responseCode !in 200..299) {
                return Result.Failed(
                    context.getString(R.string.p18n_update_http_error_fmt, responseCode)
                )
            }

            val body = conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            val json = JSONObject(body)

            // A reply without a code field reads as -1 and is treated as a failure, as is any
            // nonzero code; the server message is shown if present.
            val serverCode = json.optInt("code", -1)
            if (serverCode != 0) {
                val msg = json.optString("message", context.getString(R.string.p18n_update_request_failed))
                return Result.Failed(msg)
            }

            val data = json.optJSONObject("data")
                ?: return Result.Failed(context.getString(R.string.p18n_update_data_error))
            // Every field is read with a default, so a missing versionCode becomes 0, which with a
            // local code of 12 yields UpToDate.
            val serverVersionCode = data.optInt("versionCode", 0)
            val versionName = data.optString("versionName", "")
            val changelog = data.optString("changelog", "")
            val downloadUrl = data.optString("downloadUrl", "")
            val lanzouUrl = data.optString("lanzouUrl", "")
            val lanzouPassword = data.optString("lanzouPassword", "")
            val forceUpdate = data.optBoolean("forceUpdate", false)

            Log.d(
                TAG,
                "更新检查：当前 versionCode=$localVersionCode，服务器 versionCode=$serverVersionCode" +
                        "（v$versionName，forceUpdate=$forceUpdate，lanzou=${lanzouUrl.isNotBlank()}）"
            )

            // Only a strictly higher server code counts: server 13 against local 12 gives
            // Available, while 12 or 11 give UpToDate.
            if (serverVersionCode > localVersionCode) {
                return Result.Available(
                    UpdateInfo(
                        versionCode = serverVersionCode,
                        versionName = versionName.ifEmpty { serverVersionCode.toString() },
                        changelog = changelog,
                        downloadUrl = downloadUrl,
                        forceUpdate = forceUpdate,
                        lanzouUrl = lanzouUrl,
                        lanzouPassword = lanzouPassword
                    )
                )
            }
            Result.UpToDate
        } finally {
            conn.disconnect()
        }
    }

    /**
     * 构建「关于」页面的设备信息字符串
     */
    fun deviceSummary(context: Context): String {
        // The argument order must match the placeholders in the format resource: version name,
        // version code, manufacturer and model, Android release, then SDK level.
        return context.getString(
            R.string.p18n_device_summary_fmt,
            currentVersionName(context),
            currentVersionCode(context),
            "${Build.MANUFACTURER} ${Build.MODEL}",
            Build.VERSION.RELEASE,
            Build.VERSION.SDK_INT
        )
    }
}
