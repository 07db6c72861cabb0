/*
 * Immutable value holding one title's listing data. Every property has a default, so a partial
 * instance can be built, and only contentKind defaults to a non-empty value.
 */
package com.example.hanakori.data

data class TitleSummary(
    val id: Int = 0,
    val slug: String = "",
    val name: String = "",
    val description: String = "",
    val posterUrl: String = "",
    val episodeCount: Int = 0,
    val actualEpisodeCount: Int = 0,
    val ratingScore: Double = 0.0,
    val popularityScore: Int = 0,
    val contentKind: String = "donghua",
    val badges: List<TitleBadge> = emptyList(),
    val filterGroups: List<TitleFilterGroup> = emptyList(),
    val dubbings: List<DubbingOption> = emptyList(),
    val coverImages: List<TitleImage> = emptyList(),
    val screenshotImages: List<TitleImage> = emptyList(),
)
