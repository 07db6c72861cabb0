/*
 * Request holder; every field defaults to an empty string or zero.
 */
package com.example.hanakori.data

data class EpisodeScreenshotSaveRequest(
    val imageData: String = "",
    val capturedSeconds: Double = 0.0,
    val qualityHeight: Int = 0,
    val fallbackMode: String = "",
    val description: String = ""
)
