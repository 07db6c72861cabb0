/*
 * Turns two-finger pinches into a zoom scale kept in shared Compose state, bounded between 1 and
 * the given maximum. Each gesture starts from the current scale and multiplies it by every frame's
 * zoom ratio. The active flag goes true on the first applied step and is reset when the gesture
 * ends.
 */
package com.example.hanakori

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class PlayerZoomGestureHandler(
    private val playerZoomMaxScale: Float,
    private val playerZoomScale: MutableFloatState,
    private val playerZoomGestureActive: MutableState<Boolean>,
) : PointerInputEventHandler {

    override suspend fun PointerInputScope.invoke() {
        awaitEachGesture {
            // Starts even if another handler already consumed the down event.
            awaitFirstDown(requireUnconsumed = false)
            var scale = playerZoomScale.floatValue
            var consumedPinch = false
            playerZoomGestureActive.value = false
            try {
                while (true) {
                    val event = awaitPointerEvent()
                    val pressed = event.changes.filter { it.pressed }
                    if (pressed.isEmpty()) break
                    if (pressed.size < 2) {
                        // Once a pinch has happened, lifting to one finger ends the gesture
                        if (consumedPinch) break
                        continue
                    }
                    val zoomDelta = event.calculateZoom()
                    // Skips NaN, infinite or non-positive ratios, which would corrupt the scale.
                    if (zoomDelta.isFinite() && zoomDelta > 0f) {
                        playerZoomGestureActive.value = true
                        // With max 4 and scale 2, a delta of 1.5 gives 3, while 3 gives 6, clamped
                        // to 4.
                        scale = (scale * zoomDelta).coerceIn(1f, playerZoomMaxScale)
                        // Snap back to unzoomed when very close to 1x
                        if (scale <= 1.02f) scale = 1f
                        playerZoomScale.floatValue = scale
                        pressed.forEach { it.consume() }
                        consumedPinch = true
                    }
                }
            } finally {
                // Also runs when the gesture is cancelled.
                playerZoomGestureActive.value = false
            }
        }
    }
}
