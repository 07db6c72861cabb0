/*
 * Pairs a filter category with one chosen value, each by name and slug.
 */
package com.example.hanakori.data

data class SelectedFilterChip(
    val categoryName: String = "",
    val categorySlug: String = "",
    val valueName: String = "",
    val valueSlug: String = ""
)
