/*
 * Queries the catalog, sending a blank query or sort as null.
 */
package com.example.hanakori

/**
 * Filters with empty value lists are dropped, and the rest are comma-joined, so [a, b] becomes
 * "a,b".
 */
internal suspend fun HanakoriViewModel.refreshCatalogRequest(
    query: String,
    sort: String,
    filters: Map<String, List<String>>,
) = api.getCatalog(
    query = query.ifBlank { null },
    sort = sort.ifBlank { null },
    kind = catalogContentKind,
    filters = filters
        .filterValues { it.isNotEmpty() }
        .mapValues { (_, values) -> values.joinToString(",") },
)
