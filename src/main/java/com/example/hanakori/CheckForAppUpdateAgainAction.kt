/*
 * Wraps the view model's update check as a () -> Unit, so it can be passed as a plain function.
 */
package com.example.hanakori

/**
 * Identical behaviour to CheckForAppUpdateAction, since both call checkForAppUpdate.
 */
internal class CheckForAppUpdateAgainAction(private val viewModel: HanakoriViewModel) : Function0<Unit> {
    override fun invoke() {
        viewModel.checkForAppUpdate()
    }
}
