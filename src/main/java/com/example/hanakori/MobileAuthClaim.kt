/*
 * Immutable result of parsing a mobile authorization callback link.
 */
package com.example.hanakori

internal data class MobileAuthClaim(
    val code: String,
    val nonce: String,
    val requestId: String,
    val legacy: Boolean
)
