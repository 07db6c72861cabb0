/*
 * Renders one episode chip for a lazy-list index. It reads the episode at that index, marks the
 * chip current when its id equals currentEpisodeId, and passes taps on as onOpenEpisode with the
 * episode's id.
 */
package com.example.hanakori

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.example.hanakori.data.EpisodeSummary

internal class PlayerEpisodeItem(
    private val items: List<EpisodeSummary>,
    private val currentEpisodeId: Int,
    private val onOpenEpisode: (Int) -> Unit,
) {
    @Composable
    fun LazyItemScope.Item(index: Int) {
        val episode = items[index]
        EpisodeJumpChip(
            episode,
            episode.id == currentEpisodeId,
            { onOpenEpisode(episode.id) },
        )
    }

}
