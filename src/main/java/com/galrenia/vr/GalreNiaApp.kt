/*
 * Applies the user's saved language choice as the app-wide locale when the process starts, and
 * keeps that choice in a private preferences file. onCreate reads the tag through savedLanguage,
 * which also writes the Chinese default on first use. The tag then goes to the platform
 * LocaleManager on API 33 and above, or to AppCompatDelegate below that. saveLanguage only writes
 * the preference; applySavedLanguage is the step that pushes it to the locale system.
 */
package com.galrenia.vr

import android.app.Application
import android.app.LocaleManager
import android.content.Context
import android.os.Build
import android.os.LocaleList
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat

/**
 * 全局 Application：负责启动时应用用户保存的语言偏好（默认简体中文）。
 */
class GalreNiaApp : Application() {

    override fun onCreate() {
        super.onCreate()
        applySavedLanguage()
    }

    /** 把已保存的语言偏好应用到 App 级 locale。 */
    private fun applySavedLanguage() {
        val tag = savedLanguage(this)
        // On API 33+ AppCompat only forwards to LocaleManager from a live activity: set it here.
        if (Build.VERSION.SDK_INT >= 33) {
            // The ?. means nothing is applied if the service lookup returns null.
            getSystemService(LocaleManager::class.java)?.applicationLocales = LocaleList.forLanguageTags(tag)
        } else {
            AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(tag))
        }
    }

    companion object {
        const val LANG_EN = "en"
        const val LANG_ZH = "zh-CN"
        private const val PREFS_NAME = "app_settings"
        private const val KEY_LANGUAGE = "app_language"

        /** 读取已保存的语言偏好；首次安装默认简体中文。 */
        fun savedLanguage(context: Context): String {
            val sp = context.applicationContext
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val saved = sp.getString(KEY_LANGUAGE, null)
            // Null, empty or whitespace-only values count as unset. The default is written back so
            // that later reads find a stored value.
            if (saved.isNullOrBlank()) {
                sp.edit().putString(KEY_LANGUAGE, LANG_ZH).apply()
                return LANG_ZH
            }
            // Any stored value starting with "en" (e.g. "en-US") maps to LANG_EN, and every other
            // value maps to LANG_ZH, so callers only ever get one of the two constants.
            return if (saved.startsWith("en")) LANG_EN else LANG_ZH
        }

        /** 保存语言偏好（传 [LANG_EN] 或 [LANG_ZH]）。 */
        fun saveLanguage(context: Context, tag: String) {
            // Uses the same normalisation as savedLanguage: "en-GB" is stored as "en", while "fr"
            // or any other tag is stored as "zh-CN".
            val normalized = if (tag.startsWith("en")) LANG_EN else LANG_ZH
            context.applicationContext
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit().putString(KEY_LANGUAGE, normalized).apply()
        }
    }
}
