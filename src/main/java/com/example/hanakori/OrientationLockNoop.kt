/*
 * Disposal result with an empty dispose, for effects that set no orientation lock.
 */
package com.example.hanakori

import androidx.compose.runtime.DisposableEffectResult

internal class OrientationLockNoop : DisposableEffectResult {
    override fun dispose() = Unit
}
