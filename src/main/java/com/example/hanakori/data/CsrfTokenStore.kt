/*
 * Keeps one CSRF token in SharedPreferences, trimming whitespace on both save and load so the
 * value stays consistent; apply writes asynchronously.
 */
package com.example.hanakori.data

import android.content.SharedPreferences

class CsrfTokenStore(
    private val prefs: SharedPreferences
) {

    fun save(token: String) {
        prefs.edit()
            .putString(KEY_CSRF_TOKEN, token.trim())
            .apply()
    }

    fun load(): String {
        // A missing key comes back as an empty string rather than null.
        return prefs
            .getString(KEY_CSRF_TOKEN, "")
            .orEmpty()
            .trim()
    }

    fun clear() {
        prefs.edit()
            .remove(KEY_CSRF_TOKEN)
            .apply()
    }

    private companion object {
        const val KEY_CSRF_TOKEN = "csrf_token"
    }
}
