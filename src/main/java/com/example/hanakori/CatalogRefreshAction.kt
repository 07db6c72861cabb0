/*
 * Wraps the view model's refreshCatalog call as a function value with no arguments.
 */
package com.example.hanakori

internal class CatalogRefreshAction(
    private val viewModel: HanakoriViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.refreshCatalog()
    }
}
