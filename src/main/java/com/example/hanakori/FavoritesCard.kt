/*
 * Shows one favorite title as a catalog card in favorite-only mode and opens the title's slug when
 * clicked.
 */
package com.example.hanakori

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.example.hanakori.data.TitleSummary

internal class FavoritesCard(
    private val title: TitleSummary,
    private val onOpenTitle: (String) -> Unit
) {
    @Composable
    operator fun invoke() {
        // Remembering the lambda keeps the same instance across recompositions until onOpenTitle
        // or title changes.
        val onClick = remember(onOpenTitle, title) {
            {
                onOpenTitle(title.slug)
            }
        }
        CatalogGridCard(
            title = title,
            favoriteOnly = true,
            onClick = onClick
        )
    }
}
