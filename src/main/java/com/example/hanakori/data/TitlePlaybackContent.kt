/*
 * Holds a title's dubbing, episode and season lists for playback.
 */
package com.example.hanakori.data

data class TitlePlaybackContent(
    val dubbings: List<DubbingOption> = emptyList(),
    val episodes: List<EpisodeSummary> = emptyList(),
    val seasons: List<SeasonSummary> = emptyList()
)
