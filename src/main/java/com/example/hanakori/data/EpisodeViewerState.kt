/*
 * Holds an authentication flag and watched seconds, defaulting to false and zero.
 */
package com.example.hanakori.data

data class EpisodeViewerState(
    val authenticated: Boolean = false,
    val watchedSeconds: Double = 0.0
)
