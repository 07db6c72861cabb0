/*
 * Draws one home list row by index as a poster card that shows whether the title is a favorite,
 * with callbacks that toggle the favorite or open the title.
 */
package com.example.hanakori

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.example.hanakori.data.TitleSummary

internal class HomeItemContent(
    private val items: List<TitleSummary>,
    private val viewModel: HanakoriViewModel,
    private val onOpenTitle: (String) -> Unit
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        val item = items[index]
        val isFavorite = viewModel.isFavorite(item.slug)
        // Remembered per view model and item, so the callback object is reused across
        // recompositions until one of those keys changes.
        val onToggleFavorite: Function0<Unit> = remember(viewModel, item) {
            ToggleFavoriteAction(viewModel, item)
        }
        val onClick: Function0<Unit> = remember(onOpenTitle, item) {
            OpenTitleAction(onOpenTitle, item)
        }
        PosterCard(
            item,
            isFavorite,
            onToggleFavorite,
            onClick
        )
    }
}
