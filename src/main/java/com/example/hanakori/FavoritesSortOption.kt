package com.example.hanakori

/**
 * Sort choices for favorites, each pairing a stored key with a Russian label.
 */
internal enum class FavoritesSortOption(val value: String, val label: String) {
    Name("name", "По названию"),
    EpisodesDesc("episodes_desc", "Больше серий"),
    EpisodesAsc("episodes_asc", "Меньше серий")
}
