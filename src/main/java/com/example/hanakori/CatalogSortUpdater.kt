/*
 * Passes each sort string unchanged to the view model's updateSort.
 */
package com.example.hanakori

internal class CatalogSortUpdater(
    private val viewModel: HanakoriViewModel
) : (String) -> Unit {
    override fun invoke(sort: String) {
        viewModel.updateSort(sort)
    }
}
