package com.example.hanakori

import com.example.hanakori.data.EpisodeSummary

// Resolves the lazy-list key of the item at a position using the supplied key function.
internal class PlaybackEpisodeKey(
    private val key: (Int, EpisodeSummary) -> Any,
    private val items: List<EpisodeSummary>
) : (Int) -> Any {
    /**
     * An index outside items throws before the key function runs.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
