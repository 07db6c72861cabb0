/*
 * Keeps OkHttp cookies in an in-memory map and mirrors every cookie to SharedPreferences as one
 * Gson JSON list, reloading it when the jar is constructed. saveFromResponse replaces cookies with
 * the same name, domain and path, drops expired ones, then persists. loadForRequest prunes expired
 * cookies and returns those matching the URL. importFromWebView turns a Cookie header string into
 * host-only cookies and feeds them through saveFromResponse. Public methods synchronize on the
 * instance, so the map is only touched under that lock.
 */
package com.example.hanakori.data

import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl

class PersistentCookieJar(
    private val prefs: SharedPreferences
) : CookieJar {

    private val gson = Gson()
    /**
     * Cookies from responses are keyed by request host, but restored cookies are keyed by cookie
     * domain, so a list's key need not match its cookies.
     */
    private val store = mutableMapOf<String, MutableList<Cookie>>()

    init {
        restore()
    }

    @Synchronized
    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        val host = url.host
        val currentList = store.getOrPut(host) { mutableListOf() }

        val now = System.currentTimeMillis()
        // Only unexpired cookies are added; the filter compares against a single timestamp taken
        // above.
        val active = cookies.filter { it.expiresAt > now }

        active.forEach { newCookie ->
            // Restored cookies are keyed by their domain rather than the host, so an older copy
            // is looked for in every list.
            store.values.forEach { list ->
                list.removeAll {
                    it.name == newCookie.name &&
                            it.domain == newCookie.domain &&
                            it.path == newCookie.path
                }
            }
            currentList.add(newCookie)
        }

        // If every incoming cookie was expired, the empty list created by getOrPut is removed here
        // rather than kept.
        cleanupLocked(now)
        persist()
    }

    @Synchronized
    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        cleanupLocked(System.currentTimeMillis())
        // Every list is scanned, since a cookie's key may differ from the request host;
        // Cookie.matches handles domain, path and secure checks.
        return store.values
            .flatten()
            .filter { it.matches(url) }
    }

    @Synchronized
    fun importFromWebView(url: String, cookieHeader: String?) {
        val httpUrl = runCatching { url.toHttpUrl() }.getOrNull() ?: return
        val raw = cookieHeader?.trim().orEmpty()
        if (raw.isBlank()) return

        // Parses a "name=value; name2=value2" header into host-only cookies valid for 30 days
        val cookies = raw
            .split(";")
            .mapNotNull { part ->
                val trimmed = part.trim()
                val index = trimmed.indexOf('=')
                // Skips parts with no '=' or starting with it, e.g. "flag" or "=abc".
                if (index <= 0) return@mapNotNull null
                val name = trimmed.substring(0, index).trim()
                val value = trimmed.substring(index + 1).trim()
                if (name.isBlank()) return@mapNotNull null

                Cookie.Builder()
                    .name(name)
                    .value(value)
                    .hostOnlyDomain(httpUrl.host)
                    .path("/")
                    .expiresAt(System.currentTimeMillis() + IMPORTED_COOKIE_TTL_MS)
                    .build()
            }

        // The JVM monitor is reentrant, so calling this synchronized method while holding the lock
        // is fine; imported cookies overwrite ones with the same name, host and "/" path.
        saveFromResponse(httpUrl, cookies)
    }

    @Synchronized
    fun clear() {
        store.clear()
        prefs.edit().remove(COOKIES_KEY).apply()
    }

    @Synchronized
    private fun cleanupLocked(now: Long) {
        val iterator = store.entries.iterator()
        while (iterator.hasNext()) {
            val entry = iterator.next()
            entry.value.removeAll { it.expiresAt <= now }
            if (entry.value.isEmpty()) {
                iterator.remove()
            }
        }
    }

    /**
     * Rewrites the whole stored list each time; apply() commits to disk asynchronously. Called
     * only from saveFromResponse, under the lock.
     */
    private fun persist() {
        val storedCookies = store.values
            .flatten()
            .map {
                StoredCookie(
                    name = it.name,
                    value = it.value,
                    expiresAt = it.expiresAt,
                    domain = it.domain,
                    path = it.path,
                    secure = it.secure,
                    httpOnly = it.httpOnly,
                    hostOnly = it.hostOnly
                )
            }

        prefs.edit()
            .putString(COOKIES_KEY, gson.toJson(storedCookies))
            .apply()
    }

    /**
     * Runs from init; unreadable JSON is swallowed and leaves the jar empty.
     */
    private fun restore() {
        val json = prefs.getString(COOKIES_KEY, null).orEmpty()
        if (json.isBlank()) return

        val type = object : TypeToken<List<StoredCookie>>() {}.type
        val storedCookies = runCatching {
            gson.fromJson<List<StoredCookie>>(json, type) ?: emptyList()
        }.getOrDefault(emptyList())

        val now = System.currentTimeMillis()

        storedCookies
            .filter { it.expiresAt > now }
            .forEach { cookie ->
                val built = Cookie.Builder()
                    .name(cookie.name)
                    .value(cookie.value)
                    .path(cookie.path)
                    .expiresAt(cookie.expiresAt)

                // Keeping the host-only flag keeps matching the same as before saving, since
                // host-only cookies skip subdomains.
                if (cookie.hostOnly) {
                    built.hostOnlyDomain(cookie.domain)
                } else {
                    built.domain(cookie.domain)
                }

                if (cookie.secure) built.secure()
                if (cookie.httpOnly) built.httpOnly()

                // Entries whose build throws are skipped rather than aborting the restore.
                val rebuilt = runCatching { built.build() }.getOrNull() ?: return@forEach
                store.getOrPut(cookie.domain) { mutableListOf() }.add(rebuilt)
            }

        cleanupLocked(now)
    }
}
