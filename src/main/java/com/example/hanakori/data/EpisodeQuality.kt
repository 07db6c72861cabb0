/*
 * Describes one stream variant: quality label, resolution, frame rate, content type, playback and
 * download URLs and an optional timeline preview, all defaulting to zero, empty or null.
 */
package com.example.hanakori.data

data class EpisodeQuality(
    val quality: String = "",
    val width: Int = 0,
    val height: Int = 0,
    val fps: Int = 0,
    val contentType: String = "",
    val playbackUrl: String = "",
    val downloadUrl: String = "",
    val timelinePreview: TimelinePreview? = null,
)
