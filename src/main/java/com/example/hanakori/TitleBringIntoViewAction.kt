/*
 * Suspending action that asks initialBringIntoViewRequester to bring its item into view. It
 * returns once that request completes.
 */
package com.example.hanakori

import androidx.compose.foundation.relocation.BringIntoViewRequester
import kotlinx.coroutines.CoroutineScope

internal class TitleBringIntoViewAction(
    private val initialBringIntoViewRequester: BringIntoViewRequester
) : suspend (CoroutineScope) -> Unit {
    /**
     * Brings the initial item into view.
     */
    override suspend fun invoke(coroutineScope: CoroutineScope) {
        initialBringIntoViewRequester.bringIntoView()
    }
}
