package com.example.hanakori.data

/**
 * Every field has a default; value is what the catalog request sends as sort.
 */
data class SortOption(
    val value: String = "",
    val label: String = "",
    val selected: Boolean = false,
)
