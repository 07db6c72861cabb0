/*
 * Holds one episode screenshot: its image URL, the title and episode names and slugs, a capture
 * time in seconds, a public flag and a description, defaulting to zero, empty or false.
 */
package com.example.hanakori.data

data class EpisodeScreenshotItem(
    val id: Int = 0,
    val imageUrl: String = "",
    val titleName: String = "",
    val titleSlug: String = "",
    val episodeName: String = "",
    val episodeSlug: String = "",
    val capturedSeconds: Double = 0.0,
    val isPublic: Boolean = false,
    val description: String = "",
)
