/*
 * Exposes the view model's full refresh as a no-argument callback.
 */
package com.example.hanakori

internal class RefreshAllAction(private val viewModel: HanakoriViewModel) : Function0<Unit> {
    override fun invoke() {
        viewModel.refreshAll()
    }
}
