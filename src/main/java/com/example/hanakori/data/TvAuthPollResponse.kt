/*
 * Carries status and error strings, an expiry count, and a session that defaults to null.
 */
package com.example.hanakori.data

data class TvAuthPollResponse(
    val status: String = "",
    val expiresIn: Int = 0,
    val session: ViewerSessionResponse? = null,
    val error: String = "",
)
