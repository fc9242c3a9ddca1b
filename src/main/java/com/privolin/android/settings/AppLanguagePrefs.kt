package com.privolin.android.settings

import android.content.Context

/**
 * Simple SharedPreferences wrapper for persisting the user's UI language
 * choice. Defaults to "en" when nothing is stored.
 */
object AppLanguagePrefs {
    private const val PREFS_NAME = "app_language_prefs"
    private const val KEY_LANGUAGE = "app_language"

    /**
     * The elvis fallback keeps the result non-null, so callers always get a code.
     */
    fun get(context: Context): String {
        return context
            .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(KEY_LANGUAGE, "en") ?: "en"
    }

    /**
     * apply() writes asynchronously, so a get() right after still sees the new code in memory.
     */
    fun set(context: Context, languageCode: String) {
        context
            .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_LANGUAGE, languageCode)
            .apply()
    }
}
