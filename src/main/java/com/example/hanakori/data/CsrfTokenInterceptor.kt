/*
 * Adds the token loaded from CsrfTokenStore as an X-CSRF-Token header on state-changing requests,
 * leaving every other request untouched.
 */
package com.example.hanakori.data

import okhttp3.Interceptor
import okhttp3.Response

class CsrfTokenInterceptor(
    private val csrfStore: CsrfTokenStore
) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val method = request.method
        if (method !in setOf("POST", "PUT", "PATCH", "DELETE")) {
            return chain.proceed(request)
        }
        // A header the caller already set wins and is never overwritten.
        if (request.header("X-CSRF-Token") != null) {
            return chain.proceed(request)
        }
        val token = csrfStore.load()
        // With a blank stored token the request proceeds without the header.
        if (token.isBlank()) {
            return chain.proceed(request)
        }
        val nextRequest = request.newBuilder()
            .header("X-CSRF-Token", token)
            .build()
        return chain.proceed(nextRequest)
    }
}
