/*
 * Binds one title to the view model's favorite toggle, passing the whole item.
 */
package com.example.hanakori

import com.example.hanakori.data.TitleSummary

internal class ToggleFavoriteAction(
    private val viewModel: HanakoriViewModel,
    private val item: TitleSummary
) : Function0<Unit> {
    override fun invoke() {
        viewModel.toggleFavorite(item)
    }
}
