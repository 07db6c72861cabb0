/*
 * Draws one episode card in a lazy list. The card is marked current when its id matches
 * currentEpisodeId, and it lets the user flip its watched state through the view model. On
 * television the card is bound to its own focus requester, and pressing up moves focus to the
 * previous displayed episode, or to the order control from the first row.
 */
package com.example.hanakori

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import com.example.hanakori.data.DubbingOption
import com.example.hanakori.data.EpisodeSummary

@Composable
internal fun LazyItemScope.PlaybackEpisodeItem(
    index: Int,
    displayedEpisodes: List<EpisodeSummary>,
    episodeFocusRequesters: Map<Int, FocusRequester>,
    selectedDubbing: DubbingOption?,
    currentEpisodeId: Int?,
    viewModel: HanakoriViewModel,
    isTelevision: Boolean,
    orderFocusRequester: FocusRequester,
    episodes: List<EpisodeSummary>,
    onOpenEpisode: (Int) -> Unit
) {
    val episode = episodes[index]
    // getValue throws when no requester exists for this id, so the map must hold an entry for
    // every episode rendered.
    val episodeFocusRequester = episodeFocusRequesters.getValue(episode.id)
    PlaybackEpisodeCard(
        episode = episode,
        sourceName = selectedDubbing?.name.orEmpty(),
        isCurrent = currentEpisodeId == episode.id,
        isWatched = viewModel.isEpisodeWatched(episode.id),
        modifier = if (isTelevision) {
            Modifier
                .focusRequester(episodeFocusRequester)
                .focusProperties {
                    // Index 0 leads up to orderFocusRequester, while index 3 leads to the
                    // requester of displayedEpisodes[2].
                    up = if (index == 0) {
                        orderFocusRequester
                    } else {
                        episodeFocusRequesters.getValue(displayedEpisodes[index - 1].id)
                    }
                }
        } else {
            Modifier
        },
        onClick = { onOpenEpisode(episode.id) },
        onToggleWatched = {
            if (viewModel.isEpisodeWatched(episode.id)) {
                viewModel.removeEpisodeWatched(episode.id)
            } else {
                viewModel.markEpisodeWatched(episode.id)
            }
        }
    )
}
