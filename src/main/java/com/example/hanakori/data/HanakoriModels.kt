/*
 * Returns empty playback content for restricted titles, else dubbings, episodes and seasons.
 */
package com.example.hanakori.data

fun TitleDetailResponse.visiblePlaybackContent(): TitlePlaybackContent =
    if (playbackRestricted) TitlePlaybackContent() else TitlePlaybackContent(dubbings, episodes, seasons)
