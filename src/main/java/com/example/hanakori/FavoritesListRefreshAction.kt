/*
 * Wraps the view model's refreshFavorites call as a function value with no arguments.
 */
package com.example.hanakori

internal class FavoritesListRefreshAction(
    private val viewModel: HanakoriViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.refreshFavorites()
    }
}
