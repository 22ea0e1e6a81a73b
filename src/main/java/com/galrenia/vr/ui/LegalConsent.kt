/*
 * Stores and checks the user's acceptance of the legal terms as a version string in private
 * preferences. Acceptance counts only when the stored string equals CURRENT_VERSION, so changing
 * that constant requires everyone to accept again.
 */
package com.galrenia.vr.ui

import android.content.Context
import android.content.SharedPreferences

object LegalConsent {
    private const val PREFS = "legal_settings"
    private const val KEY_ACCEPTED_VERSION = "legal_accepted_version"
    private const val CURRENT_VERSION = "2026-10-21"

    fun hasAccepted(context: Context): Boolean {
        return prefs(context).getString(KEY_ACCEPTED_VERSION, "") == CURRENT_VERSION
    }

    fun accept(context: Context) {
        prefs(context).edit()
            .putString(KEY_ACCEPTED_VERSION, CURRENT_VERSION)
            .apply()
    }

    private fun prefs(context: Context): SharedPreferences {
        return context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    }
}
