/*
 * Request body carrying watched seconds and a save revision number.
 */
package com.example.hanakori.data

data class SaveEpisodeProgressRequest(
    val watchedSeconds: Double = 0.0,
    val saveRevision: Int = 0
)
