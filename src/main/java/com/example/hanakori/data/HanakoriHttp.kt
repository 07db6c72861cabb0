/*
 * Keeps HTTP session state in one private preferences file and copies WebView cookies into the
 * app's cookie jar. buildHttpState gives the cookie jar, the CSRF store and the preferences
 * themselves, all backed by that same file. syncCookiesFromWebView reads the WebView cookies for
 * the base URL and the mobile auth path.
 */
package com.example.hanakori.data

import android.content.Context
import android.content.SharedPreferences
import android.webkit.CookieManager

private const val COOKIE_PREFS = "hanakori_http_state"

internal const val COOKIES_KEY = "cookies_json"

private const val CSRF_KEY = "csrf_token"

// 30 days in milliseconds
internal const val IMPORTED_COOKIE_TTL_MS = 2_592_000_000L

fun buildHttpState(context: Context): Triple<PersistentCookieJar, CsrfTokenStore, SharedPreferences> {
    val prefs = context.applicationContext.getSharedPreferences(COOKIE_PREFS, Context.MODE_PRIVATE)
    return Triple(
        PersistentCookieJar(prefs),
        CsrfTokenStore(prefs),
        prefs
    )
}

fun syncCookiesFromWebView(cookieJar: PersistentCookieJar, baseUrl: String) {
    // Both lookups use this normalized base, and the auth path is built from it.
    val normalizedBase = baseUrl.ensureTrailingSlash()
    val manager = CookieManager.getInstance()
    cookieJar.importFromWebView(normalizedBase, manager.getCookie(normalizedBase))
    cookieJar.importFromWebView(
        "${normalizedBase}videos/mobile/auth",
        manager.getCookie("${normalizedBase}videos/mobile/auth")
    )
    // Flushing last writes the WebView cookie store to storage after both reads.
    manager.flush()
}
