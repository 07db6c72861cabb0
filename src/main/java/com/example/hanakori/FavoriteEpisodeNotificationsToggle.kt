/*
 * Forwards a switch's new Boolean value to the view model's favorite-episode notification setting.
 */
package com.example.hanakori

internal class FavoriteEpisodeNotificationsToggle(
    private val viewModel: HanakoriViewModel
) : Function1<Boolean, Unit> {
    override fun invoke(value: Boolean) {
        viewModel.updateFavoriteEpisodeNotificationsEnabled(value)
    }
}
