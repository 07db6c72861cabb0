/*
 * Exposes the view model's local-state clearing as a no-argument callback object.
 */
package com.example.hanakori

internal class ClearLocalStateAction(private val viewModel: HanakoriViewModel) : Function0<Unit> {
    override fun invoke() {
        viewModel.clearLocalState()
    }
}
