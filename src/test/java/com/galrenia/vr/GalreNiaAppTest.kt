/*
 * Robolectric test of the app language setting. It checks that the first start applies and stores
 * zh-CN, that saveLanguage round-trips through savedLanguage, and that a stored zh-TW value reads
 * back as zh-CN.
 */
package com.galrenia.vr

import android.content.Context
import android.app.LocaleManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class GalreNiaAppTest {
    @Test
    fun savedLanguageIsAppliedOnStartAndNormalised() {
        val app = RuntimeEnvironment.getApplication()
        // Confirms that Robolectric built the app's own Application class, so its onCreate has run
        // before the locale checks.
        assertEquals(GalreNiaApp::class.java, app.javaClass)
        // first run: Chinese, applied by onCreate and written back
        assertEquals("zh-CN", app.getSystemService(LocaleManager::class.java)!!.applicationLocales.toLanguageTags())
        val prefs = app.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
        assertEquals("zh-CN", prefs.getString("app_language", null))

        GalreNiaApp.saveLanguage(app, "en")
        assertEquals("en", GalreNiaApp.savedLanguage(app))

        prefs.edit().putString("app_language", "zh-TW").commit()
        assertEquals("zh-CN", GalreNiaApp.savedLanguage(app))
    }
}
