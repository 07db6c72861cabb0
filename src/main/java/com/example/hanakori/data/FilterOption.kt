/*
 * One filter option with an id, slug, count and a selected flag.
 */
package com.example.hanakori.data

data class FilterOption(
    val id: Int = 0,
    val name: String = "",
    val slug: String = "",
    val count: Int = 0,
    val selected: Boolean = false,
)
