/*
 * Fetches one episode's details for the current playback device type, optionally forcing the
 * server to refresh them.
 */
package com.example.hanakori

import com.example.hanakori.data.EpisodeDetailResponse

suspend fun HanakoriViewModel.loadEpisodeDetail(episodeId: Int, forceRefresh: Boolean): EpisodeDetailResponse {
    val forceParam = if (forceRefresh) true else null
    return api.getEpisode(episodeId = episodeId, force = forceParam, device = playbackDeviceType)
}
