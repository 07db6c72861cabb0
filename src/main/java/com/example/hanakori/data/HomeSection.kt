/*
 * Describes one home section with its headings and title summaries, defaulting empty.
 */
package com.example.hanakori.data

data class HomeSection(
    val id: String = "",
    val title: String = "",
    val subtitle: String = "",
    val items: List<TitleSummary> = emptyList()
)
