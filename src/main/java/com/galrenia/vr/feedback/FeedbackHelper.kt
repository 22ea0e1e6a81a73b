package com.galrenia.vr.feedback

import android.os.Build
import com.galrenia.vr.BuildConfig

/** 采集设备/版本信息，用于反馈诊断（不联网、不含敏感信息）。 */
object FeedbackHelper {
    data class DeviceInfo(
        val appVersion: String,
        val versionCode: Int,
        val manufacturer: String,
        val model: String,
        val androidVersion: String,
        val sdkInt: Int,
    )

    /**
     * Null Build strings become empty, so every field is non-null. The version name and code are
     * those of [BuildConfig].
     */
    fun collectDeviceInfo(): DeviceInfo = DeviceInfo(
        appVersion = BuildConfig.VERSION_NAME.ifEmpty { "1.0.0" },
        versionCode = BuildConfig.VERSION_CODE,
        manufacturer = Build.MANUFACTURER ?: "",
        model = Build.MODEL ?: "",
        androidVersion = Build.VERSION.RELEASE ?: "",
        sdkInt = Build.VERSION.SDK_INT,
    )
}
