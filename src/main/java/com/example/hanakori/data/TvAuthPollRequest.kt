/*
 * Groups four string fields, each defaulting to an empty string.
 */
package com.example.hanakori.data

data class TvAuthPollRequest(
    val pollToken: String = "",
    val deviceId: String = "",
    val nonce: String = "",
    val requestId: String = "",
)
