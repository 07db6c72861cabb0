/*
 * Calls the view model's refreshFavorites, which is the same call FavoritesListRefreshAction
 * makes.
 */
package com.example.hanakori

internal class FavoritesRefreshAction(
    private val viewModel: HanakoriViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.refreshFavorites()
    }
}
