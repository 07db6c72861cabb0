/*
 * A named filter group with an id, slug, type and its list of options.
 */
package com.example.hanakori.data

data class FilterGroup(
    val id: Int = 0,
    val name: String = "",
    val slug: String = "",
    val type: String = "",
    val options: List<FilterOption> = emptyList(),
)
