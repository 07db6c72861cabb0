/*
 * Holds a saved millisecond playback position for one episode of a title.
 */
package com.example.hanakori.data

data class PlaybackProgress(
    val titleSlug: String = "",
    val episodeId: Int = 0,
    val episodeName: String = "",
    val positionMs: Long = 0L,
    val updatedAt: String = ""
)
