/*
 * Turns loaded episodes and server seasons into the player's season list, then picks a starting
 * season, a resume episode and that season's ordered episodes. The output of playbackSeasonOptions
 * feeds resolvePlaybackSeasonId, whose result feeds filterPlaybackEpisodes. A null season id at
 * the end yields no episodes.
 */
package com.example.hanakori

import com.example.hanakori.data.EpisodeSummary
import com.example.hanakori.data.SeasonSummary

fun playbackSeasonOptions(
    seasons: List<SeasonSummary>,
    episodes: List<EpisodeSummary>,
    unassignedSeasonName: String,
): List<SeasonSummary> {
    // Listed seasons keep only episode ids present in the loaded episodes, and a season left with
    // none is dropped.
    val loadedEpisodeIds = episodes.map { it.id }.toSet()
    val listedSeasons = seasons.mapNotNull { season ->
        val visibleEpisodeIds = season.episodeIds.filter { it in loadedEpisodeIds }
        if (visibleEpisodeIds.isEmpty()) null
        else season.copy(episodeIds = visibleEpisodeIds)
    }
    val listedSeasonIds = listedSeasons.map { it.id }.toSet()
    // Each positive seasonId not covered by a listed season gets its own season. The name and slug
    // come from that season's first episode, and a blank name falls back to a numbered label.
    val inferredSeasons = episodes
        .filter { it.seasonId > 0 && it.seasonId !in listedSeasonIds }
        .groupBy { it.seasonId }
        .map { (seasonId, seasonEpisodes) ->
            val firstEpisode = seasonEpisodes.first()
            SeasonSummary(
                id = seasonId,
                name = firstEpisode.seasonName.ifBlank { "Сезон $seasonId" },
                slug = firstEpisode.seasonSlug,
                episodeIds = seasonEpisodes.map { it.id },
            )
        }
    // Episodes with seasonId 0 form one unassigned season. Negative ids appear in no season.
    val unassignedEpisodes = episodes.filter { it.seasonId == 0 }
    val unassignedSeason = unassignedEpisodes.takeIf { it.isNotEmpty() }?.let {
        SeasonSummary(
            id = 0,
            name = unassignedSeasonName,
            slug = "unassigned",
            episodeIds = it.map { episode -> episode.id },
        )
    }

    // distinctBy keeps the first entry, so a listed season wins over a duplicate id. Seasons with
    // a positive seasonNumber sort first in ascending order; all others share Int.MAX_VALUE and
    // are ordered by id.
    return listedSeasons
        .plus(inferredSeasons)
        .plus(listOfNotNull(unassignedSeason))
        .distinctBy { it.id }
        .sortedWith(compareBy<SeasonSummary> { it.seasonNumber?.takeIf { number -> number > 0 } ?: Int.MAX_VALUE }.thenBy { it.id })
}

fun resolvePlaybackSeasonId(
    preferredSeasonId: Int,
    seasons: List<SeasonSummary>,
    resumeEpisodeId: Int? = null,
): Int? {
    // The season holding the resume episode wins over the preferred id. If neither matches, the
    // first season is used, or null when the list is empty.
    resumeEpisodeId?.let { episodeId ->
        seasons.firstOrNull { episodeId in it.episodeIds }?.let { return it.id }
    }
    seasons.firstOrNull { it.id == preferredSeasonId }?.let { return it.id }
    return seasons.firstOrNull()?.id
}

fun resolvePlaybackResumeEpisodeId(
    localProgressEpisodeId: Int?,
    serverResumeEpisodeId: Int,
    episodes: List<EpisodeSummary>,
): Int? {
    val loadedEpisodeIds = episodes.map { it.id }.toSet()
    // Local progress beats the server value. Each counts only if it is positive and among the
    // loaded episodes, otherwise the result is null.
    return localProgressEpisodeId?.takeIf { it > 0 && it in loadedEpisodeIds }
        ?: serverResumeEpisodeId.takeIf { it > 0 && it in loadedEpisodeIds }
}

fun filterPlaybackEpisodes(
    episodes: List<EpisodeSummary>,
    selectedSeasonId: Int?,
): List<EpisodeSummary> {
    // A null season gives an empty list rather than all episodes.
    if (selectedSeasonId == null) return emptyList()
    return episodes
        .filter { it.seasonId == selectedSeasonId }
        .sortedWith(compareBy<EpisodeSummary> { it.sortOrder }.thenBy { it.episodeNumber }.thenBy { it.id })
}
