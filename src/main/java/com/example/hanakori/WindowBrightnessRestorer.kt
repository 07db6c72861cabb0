/*
 * On disposal, writes the saved brightness back and reassigns the window attributes, so the window
 * applies the change.
 */
package com.example.hanakori

import android.view.Window
import androidx.compose.runtime.DisposableEffectResult

class WindowBrightnessRestorer(
    private val window: Window,
    private val originalWindowBrightness: Float
) : DisposableEffectResult {
    override fun dispose() {
        window.attributes = window.attributes.apply {
            screenBrightness = originalWindowBrightness
        }
    }
}
