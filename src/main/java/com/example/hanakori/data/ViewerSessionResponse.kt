/*
 * Viewer session state; its defaults mean unauthenticated, no user, and empty favorite and
 * progress lists.
 */
package com.example.hanakori.data

data class ViewerSessionResponse(
    val authenticated: Boolean = false,
    val csrfToken: String = "",
    val user: ViewerUser? = null,
    val favoriteTitleSlugs: List<String> = emptyList(),
    val progress: List<PlaybackProgress> = emptyList(),
)
