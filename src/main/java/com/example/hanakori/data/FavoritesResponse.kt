/*
 * Favorites reply: an authenticated flag plus a list of title summaries, empty by default.
 */
package com.example.hanakori.data

data class FavoritesResponse(
    val authenticated: Boolean = false,
    val titles: List<TitleSummary> = emptyList(),
)
