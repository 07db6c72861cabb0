/*
 * On disposal, unpins the controls by passing false to the callback, but only on television
 * devices.
 */
package com.example.hanakori

import androidx.compose.runtime.DisposableEffectResult

class ControlsPinnedRestorer(
    private val isTelevision: Boolean,
    private val onControlsPinnedChange: (Boolean) -> Unit
) : DisposableEffectResult {
    override fun dispose() {
        if (isTelevision) onControlsPinnedChange(false)
    }
}
