/*
 * Exposes the view model's home refresh as a no-argument callback.
 */
package com.example.hanakori

internal class RefreshHomeAction(private val viewModel: HanakoriViewModel) : Function0<Unit> {
    override fun invoke() {
        viewModel.refreshHome()
    }
}
