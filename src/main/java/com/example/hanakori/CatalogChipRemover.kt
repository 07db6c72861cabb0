/*
 * Adapts a view model into a function value that hands each removed filter chip to
 * removeCatalogFilterChip.
 */
package com.example.hanakori

import com.example.hanakori.data.SelectedFilterChip

internal class CatalogChipRemover(
    private val viewModel: HanakoriViewModel
) : (SelectedFilterChip) -> Unit {
    override fun invoke(chip: SelectedFilterChip) {
        viewModel.removeCatalogFilterChip(chip)
    }
}
