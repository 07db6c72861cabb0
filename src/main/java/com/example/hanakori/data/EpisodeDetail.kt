/*
 * Holds one episode's details as parsed by Gson: orientation flags, stream refresh info, optional
 * skip-marker times in seconds and the available qualities.
 */
package com.example.hanakori.data

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin emits a no-argument constructor Gson can use, leaving
 * absent JSON keys at these defaults; skip times stay null when not sent.
 */
data class EpisodeDetail(
    val id: Int = 0,
    val titleId: Int = 0,
    val seasonId: Int = 0,
    val seasonName: String = "",
    val seasonSlug: String = "",
    val dubbingId: Int = 0,
    val dubbingName: String = "",
    val dubbingSlug: String = "",
    val titleSlug: String = "",
    val slug: String = "",
    val name: String = "",
    val description: String = "",
    val episodeNumber: Int = 0,
    val sortOrder: Int = 0,
    val posterUrl: String = "",
    val isMirrored: Boolean = false,
    val isUpsideDown: Boolean = false,
    @SerializedName("rotate_90") val rotate90: Boolean = false,
    @SerializedName("rotation_degrees") val rotationDegrees: Int = 0,
    val streamRefreshedAt: String = "",
    val streamRefreshedLabel: String = "",
    val introSkipStartSeconds: Double? = null,
    val introSkipEndSeconds: Double? = null,
    val nextEpisodeStartSeconds: Double? = null,
    val nextEpisodeEndSeconds: Double? = null,
    val qualities: List<EpisodeQuality> = emptyList()
)
