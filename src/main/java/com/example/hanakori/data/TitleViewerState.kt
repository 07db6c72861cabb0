/*
 * Holds flags and a resume episode reference, all defaulting to false, zero or empty.
 */
package com.example.hanakori.data

data class TitleViewerState(
    val authenticated: Boolean = false,
    val canComment: Boolean = false,
    val isFavorite: Boolean = false,
    val resumeEpisodeId: Int = 0,
    val resumeEpisodeName: String = "",
)
