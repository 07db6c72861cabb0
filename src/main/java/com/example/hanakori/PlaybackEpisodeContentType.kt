package com.example.hanakori

import com.example.hanakori.data.EpisodeSummary

// Items share no content type; the lookup still validates the index.
internal class PlaybackEpisodeContentType(
    private val items: List<EpisodeSummary>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Throws for an out-of-range index; the element is otherwise unused.
        items[index]
        return null
    }
}
