/*
 * Catalog search result: query and sort used, result count, sort and filter options, currently
 * selected filters and chips, and matching titles.
 */
package com.example.hanakori.data

data class CatalogResponse(
    val query: String = "",
    val sort: String = "",
    val resultsCount: Int = 0,
    val sortOptions: List<SortOption> = emptyList(),
    val filters: List<FilterGroup> = emptyList(),
    val selectedFilters: Map<String, List<String>> = emptyMap(),
    val selectedFilterChips: List<SelectedFilterChip> = emptyList(),
    val titles: List<TitleSummary> = emptyList()
)
