/*
 * Wraps the view model's app-update check as a reusable no-argument callback.
 */
package com.example.hanakori

internal class CheckForAppUpdateAction(private val viewModel: HanakoriViewModel) : Function0<Unit> {
    override fun invoke() {
        viewModel.checkForAppUpdate()
    }
}
