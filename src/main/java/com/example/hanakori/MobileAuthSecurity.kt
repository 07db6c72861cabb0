/*
 * Turns an incoming authorization callback link into a MobileAuthClaim, or null when it must be
 * rejected. The query string is decoded into a map first, then the scheme, host and path pick one
 * of two branches: the https link must echo back the nonce and request id the caller expects,
 * while the hanakori link needs only a token. Any other link, or one that fails URI parsing,
 * yields null.
 */
package com.example.hanakori

import java.net.URI
import java.net.URLDecoder
import java.nio.charset.StandardCharsets

internal const val MOBILE_AUTH_APP_LINK =
    "https://streaming.example/videos/mobile-app/auth/complete"

/**
 * Разбирает callback авторизации. Для https-ссылки код принимается только при
 * совпадении nonce и идентификатора запроса; устаревшая схема
 * hanakori://auth/complete передаёт лишь токен.
 */
internal fun parseMobileAuthCallback(
    uriString: String,
    expectedNonce: String,
    expectedRequestId: String
): MobileAuthClaim? {
    // A string that java.net.URI cannot parse is rejected here, before any query handling.
    val uri = runCatching { URI(uriString) }.getOrNull() ?: return null
    // A link with no query becomes an empty string, whose single empty piece is dropped by the
    // blank filter. With a repeated key, associate keeps the last value.
    val query = uri.rawQuery.orEmpty()
        .split("&")
        .filter { it.isNotBlank() }
        .associate { part ->
            val tokens = part.split("=", limit = 2)
            // URLDecoder also turns "+" into a space. A part without "=" decodes to its key with
            // an empty value, e.g. "a" gives a to "".
            val key = URLDecoder.decode(tokens[0], StandardCharsets.UTF_8)
            val value = URLDecoder.decode(
                tokens.getOrElse(1) { "" },
                StandardCharsets.UTF_8
            )
            key to value
        }

    // The host and the decoded path must match exactly, so a trailing slash or another subdomain
    // falls through to the next checks.
    if (uri.scheme == "https" &&
        uri.host == "streaming.example" &&
        uri.path == "/videos/mobile-app/auth/complete"
    ) {
        val code = query["mobile_code"].orEmpty()
        val nonce = query["mobile_nonce"].orEmpty()
        val requestId = query["mobile_request"].orEmpty()
        // Blank expected values are rejected outright, so a caller that holds no pending request
        // cannot accept a callback whose fields are also empty.
        if (code.isBlank() ||
            expectedNonce.isBlank() ||
            expectedRequestId.isBlank() ||
            nonce != expectedNonce ||
            requestId != expectedRequestId
        ) return null
        return MobileAuthClaim(code, nonce, requestId, legacy = false)
    }

    if (uri.scheme == "hanakori" &&
        uri.host == "auth" &&
        uri.path == "/complete"
    ) {
        val token = query["mobile_token"].orEmpty()
        return if (token.isNotBlank()) {
            // The legacy token travels in the code field, and nonce and requestId stay empty.
            MobileAuthClaim(token, "", "", legacy = true)
        } else {
            null
        }
    }

    return null
}
