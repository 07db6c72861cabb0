/*
 * Wraps a bound view-model receiver as a no-argument function that dismisses the app update
 * prompt, so it can be passed as a callback.
 */
package com.example.hanakori

import kotlin.jvm.internal.FunctionReferenceImpl

internal class DismissAppUpdatePromptReference(receiver: Any) :
    FunctionReferenceImpl(
        0,
        receiver,
        HanakoriViewModel::class.java,
        "dismissAppUpdatePrompt",
        "dismissAppUpdatePrompt()V",
        0
    ),
    Function0<Any?> {
    /**
     * The receiver must be a HanakoriViewModel, or the cast throws.
     */
    override fun invoke() {
        (this.receiver as HanakoriViewModel).dismissAppUpdatePrompt()
    }
}
