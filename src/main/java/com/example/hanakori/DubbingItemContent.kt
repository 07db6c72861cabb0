/*
 * Renders one row of a lazy dubbing list as a TitleOptionChip with a microphone icon for the
 * option at the given index. The chip is selected when the option's id equals resolvedSelectedId.
 * A click passes that option to onSelect through DubbingSelectAction.
 */
package com.example.hanakori

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Mic
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.example.hanakori.data.DubbingOption

internal class DubbingItemContent(
    private val items: List<DubbingOption>,
    private val resolvedSelectedId: Int,
    private val onSelect: (DubbingOption) -> Unit
) {
    /**
     * Dubbing list item renderer.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val dubbingOption = items[index]
        val mic = Icons.Rounded.Mic
        // Falls back to the slug when the dubbing has no display name
        val title = if (dubbingOption.name.isBlank()) dubbingOption.slug else dubbingOption.name
        val subtitle = stringResource(R.string.title_selector_episodes, dubbingOption.episodeCount)
        // Only the id is compared, so every option that shares resolvedSelectedId shows as
        // selected.
        val selected = dubbingOption.id == resolvedSelectedId
        // Keyed on onSelect and the option, so the same action object is kept across
        // recompositions until either one changes.
        val onClick = remember(onSelect, dubbingOption) {
            DubbingSelectAction(onSelect = onSelect, dubbing = dubbingOption)
        }
        TitleOptionChip(
            title,
            subtitle,
            selected,
            onClick,
            mic
        )
    }
}
