/*
 * Describes one season, its number and the IDs of its episodes.
 */
package com.example.hanakori.data

data class SeasonSummary(
    val id: Int = 0,
    val name: String = "",
    val slug: String = "",
    val seasonNumber: Int = 0,
    val episodeIds: List<Int> = emptyList()
)
