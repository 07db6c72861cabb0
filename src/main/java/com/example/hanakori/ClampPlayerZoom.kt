/*
 * Lowers the shared zoom scale to the maximum when it exceeds it; smaller values stay unchanged.
 */
package com.example.hanakori

import androidx.compose.runtime.MutableFloatState

internal suspend fun clampPlayerZoom(playerZoomMaxScale: Float, playerZoomScale: MutableFloatState) {
    if (playerZoomScale.floatValue > playerZoomMaxScale) {
        playerZoomScale.floatValue = playerZoomMaxScale
    }
}
