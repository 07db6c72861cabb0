/*
 * Suspending action that moves focus to the item held by initialFocusRequester.
 */
package com.example.hanakori

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope

internal class TitleInitialFocusAction(
    private val supportsDirectionalInput: Boolean,
    private val initialFocusRequester: FocusRequester
) : suspend (CoroutineScope) -> Unit {
    /**
     * Requests initial focus when directional input is supported.
     */
    override suspend fun invoke(coroutineScope: CoroutineScope) {
        // When supportsDirectionalInput is false, the action does nothing and focus is left where
        // it is.
        if (supportsDirectionalInput) {
            initialFocusRequester.requestFocus()
        }
    }
}
