/*
 * Episode record grouping season and dubbing identifiers, ordering numbers, a poster URL and
 * display orientation flags, read from JSON by Gson.
 */
package com.example.hanakori.data

import com.google.gson.annotations.SerializedName

/**
 * The two rotation fields carry explicit Gson names, so they bind to the JSON keys rotate_90 and
 * rotation_degrees.
 */
data class EpisodeSummary(
    val id: Int = 0,
    val seasonId: Int = 0,
    val seasonName: String = "",
    val seasonSlug: String = "",
    val dubbingId: Int = 0,
    val dubbingName: String = "",
    val dubbingSlug: String = "",
    val slug: String = "",
    val name: String = "",
    val episodeNumber: Int = 0,
    val sortOrder: Int = 0,
    val createdAtMs: Long = 0,
    val posterUrl: String = "",
    val isMirrored: Boolean = false,
    val isUpsideDown: Boolean = false,
    @SerializedName("rotate_90")
    val rotate90: Boolean = false,
    @SerializedName("rotation_degrees")
    val rotationDegrees: Int = 0
)
