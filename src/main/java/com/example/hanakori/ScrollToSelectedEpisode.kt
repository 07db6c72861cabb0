/*
 * Brings the episode with id focusEpisodeId into view and, on television, gives its card focus; an
 * id absent from displayedEpisodes, including null, does nothing.
 */
package com.example.hanakori

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.focus.FocusRequester
import com.example.hanakori.data.EpisodeSummary
import kotlinx.coroutines.delay

internal suspend fun scrollToSelectedEpisode(
    displayedEpisodes: List<EpisodeSummary>,
    listState: LazyListState,
    episodeListStartIndex: Int,
    isTelevision: Boolean,
    episodeFocusRequesters: Map<Int, FocusRequester>,
    focusEpisodeId: Int?
) {
    val index = displayedEpisodes.indexOfFirst { it.id == focusEpisodeId }
    if (index < 0) return
    delay(80)
    // With episodeListStartIndex 2 and the episode at position 5, this scrolls to list item 7.
    listState.scrollToItem(episodeListStartIndex + index)
    if (isTelevision) {
        delay(80)
        episodeFocusRequesters[focusEpisodeId]?.requestFocus()
    }
}
