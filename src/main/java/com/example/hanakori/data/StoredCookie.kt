/*
 * Holds one cookie's name, value, expiry, domain and path scope, and its secure, httpOnly and
 * hostOnly flags.
 */
package com.example.hanakori.data

internal data class StoredCookie(
    val name: String,
    val value: String,
    val expiresAt: Long,
    val domain: String,
    val path: String,
    val secure: Boolean,
    val httpOnly: Boolean,
    val hostOnly: Boolean,
)
