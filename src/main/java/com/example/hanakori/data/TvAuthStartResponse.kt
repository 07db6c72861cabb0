/*
 * Reply to starting TV auth; absent fields fall back to empty strings, zero expiry and a poll
 * interval of 2.
 */
package com.example.hanakori.data

data class TvAuthStartResponse(
    val status: String = "",
    val pairingUrl: String = "",
    val pollToken: String = "",
    val expiresIn: Int = 0,
    val pollInterval: Int = 2,
    val error: String = "",
)
