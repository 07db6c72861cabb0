/*
 * On disposal, sets the activity's requested orientation back to unspecified, so the system
 * chooses the orientation again.
 */
package com.example.hanakori

import androidx.activity.ComponentActivity
import androidx.compose.runtime.DisposableEffectResult

internal class LandscapeOrientationReset(
    private val activity: ComponentActivity,
) : DisposableEffectResult {
    override fun dispose() {
        activity.requestedOrientation = android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
    }
}
