/*
 * Response holder listing EpisodeQuality entries; every field defaults to empty.
 */
package com.example.hanakori.data

data class EpisodeSourcesResponse(
    val qualities: List<EpisodeQuality> = emptyList(),
    val streamRefreshedAt: String = "",
    val streamRefreshedLabel: String = ""
)
