package com.example.hanakori

/**
 * Identical behaviour to CheckForAppUpdateAction, since both call checkForAppUpdate.
 */
internal class CheckForAppUpdateAlternate(private val viewModel: HanakoriViewModel) : Function0<Unit> {
    override fun invoke() {
        viewModel.checkForAppUpdate()
    }
}
