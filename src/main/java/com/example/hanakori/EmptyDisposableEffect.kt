/*
 * A disposable effect result whose disposal does nothing, for effects that need no cleanup.
 */
package com.example.hanakori

import androidx.compose.runtime.DisposableEffectResult

class EmptyDisposableEffect : DisposableEffectResult {
    override fun dispose() = Unit
}
