/*
 * Request body for claiming authentication, every field defaulting to empty.
 */
package com.example.hanakori.data

data class AuthClaimRequest(
    val token: String = "",
    val code: String = "",
    val deviceId: String = "",
    val nonce: String = "",
    val requestId: String = ""
)
