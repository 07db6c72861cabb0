/*
 * Bundles the API with the OkHttp client and the cookie and CSRF state it uses.
 */
package com.example.hanakori.data

import okhttp3.OkHttpClient

data class HanakoriApiClient(
    val api: HanakoriApi,
    val httpClient: OkHttpClient,
    val cookieJar: PersistentCookieJar,
    val csrfStore: CsrfTokenStore,
)
