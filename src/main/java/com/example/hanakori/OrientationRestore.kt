/*
 * On disposal, puts back the orientation value captured before the effect ran, rather than
 * resetting it to unspecified.
 */
package com.example.hanakori

import androidx.activity.ComponentActivity
import androidx.compose.runtime.DisposableEffectResult

internal class OrientationRestore(
    private val activity: ComponentActivity,
    private val previousOrientation: Int,
) : DisposableEffectResult {
    override fun dispose() {
        activity.requestedOrientation = previousOrientation
    }
}
