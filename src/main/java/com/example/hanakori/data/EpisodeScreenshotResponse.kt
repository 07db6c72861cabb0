/*
 * Carries a screenshot result: success and queued flags, error text and an optional item,
 * defaulting to false, empty and null.
 */
package com.example.hanakori.data

data class EpisodeScreenshotResponse(
    val success: Boolean = false,
    val queued: Boolean = false,
    val error: String = "",
    val item: EpisodeScreenshotItem? = null,
)
