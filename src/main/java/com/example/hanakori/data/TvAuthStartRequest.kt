/*
 * Carries a device id, nonce and request id, each defaulting to an empty string.
 */
package com.example.hanakori.data

data class TvAuthStartRequest(
    val deviceId: String = "",
    val nonce: String = "",
    val requestId: String = "",
)
