/*
 * Groups a title summary, one episode's detail, an episode list and viewer state, each defaulting
 * to empty so it can be built with no arguments.
 */
package com.example.hanakori.data

data class EpisodeDetailResponse(
    val title: TitleSummary = TitleSummary(),
    val episode: EpisodeDetail = EpisodeDetail(),
    val episodes: List<EpisodeSummary> = emptyList(),
    val viewer: EpisodeViewerState = EpisodeViewerState(),
)
