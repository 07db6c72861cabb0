/*
 * Describes the newest episode notice. Every field defaults to zero or empty, and both timestamps
 * stay plain strings.
 */
package com.example.hanakori.data

data class LatestEpisodeNotice(
    val episodeId: Int = 0,
    val episodeSlug: String = "",
    val episodeLabel: String = "",
    val seasonName: String = "",
    val dubbingName: String = "",
    val dubbingSlug: String = "",
    val createdAt: String = "",
    val expiresAt: String = "",
)
