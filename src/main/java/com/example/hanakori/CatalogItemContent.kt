/*
 * Draws one catalog grid cell: the item at an index becomes an animated card that opens its
 * title's slug when clicked.
 */
package com.example.hanakori

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.example.hanakori.data.CatalogResponse
import com.example.hanakori.data.TitleSummary

internal class CatalogItemContent(
    private val items: List<Any?>,
    private val response: CatalogResponse,
    private val onOpenTitle: (String) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // Throws a cast exception unless the entry at this index is a TitleSummary.
        val title = items[index] as TitleSummary
        // indexOf gives the position of the first equal title in response.titles, or -1 if there
        // is none; the click lambda is rebuilt only when onOpenTitle or title changes.
        AnimatedCatalogGridItem(
            visualIndex = response.titles.indexOf(title),
            content = {
                val onClick = remember(onOpenTitle, title) {
                    { onOpenTitle(title.slug) }
                }
                CatalogGridCard(
                    title = title,
                    onClick = onClick
                )
            }
        )
    }
}
