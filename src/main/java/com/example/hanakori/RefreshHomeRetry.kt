/*
 * Retry callback that reruns the same home refresh as RefreshHomeAction.
 */
package com.example.hanakori

internal class RefreshHomeRetry(private val viewModel: HanakoriViewModel) : Function0<Unit> {
    override fun invoke() {
        viewModel.refreshHome()
    }
}
