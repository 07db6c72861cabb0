/*
 * Draws one favorites grid cell by index, wrapping a poster card marked as favorite in the catalog
 * grid animation; both card callbacks open the title by its slug.
 */
package com.example.hanakori

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import com.example.hanakori.data.TitleSummary

internal class FavoritesGridItemContent(
    private val items: List<TitleSummary>,
    private val filteredFavorites: List<TitleSummary>,
    private val onOpenTitle: (String) -> Unit
) {
    @Composable
    operator fun invoke(
        scope: LazyGridItemScope,
        index: Int
    ) {
        val item = items[index]
        // Animation position follows the item's place in the filtered list
        AnimatedCatalogGridItem(
            filteredFavorites.indexOf(item)
        ) {
            PosterCard(
                item,
                true,
                { onOpenTitle(item.slug) },
                { onOpenTitle(item.slug) }
            )
        }
    }
}
