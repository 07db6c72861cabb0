/*
 * Pairs a badge name and slug with a category name and slug, all defaulting to empty.
 */
package com.example.hanakori.data

data class TitleBadge(
    val category: String = "",
    val categorySlug: String = "",
    val name: String = "",
    val slug: String = "",
)
