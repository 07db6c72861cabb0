/*
 * Turns a one-finger vertical drag on the player into a brightness or volume change, choosing the
 * target by which half was first touched. Each gesture waits for touch slop and starts adjusting
 * only if the overshoot is mostly vertical. It then follows that pointer until it lifts, a second
 * finger lands or the zoom flag turns on. Every applied step writes the level to the brightness
 * state or the volume callback, refreshes the shared overlay states and passes the old and new
 * levels to the haptic helper.
 */
package com.example.hanakori

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.awaitTouchSlopOrCancellation
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.positionChange
import kotlin.math.abs

internal class AdjustmentGestureHandler(
    private val playerZoomGestureActive: MutableState<Boolean>,
    private val latestBrightnessLevel: State<Float>,
    private val latestVolumeLevel: State<Float>,
    private val lastAdjustmentHapticMarker: MutableState<Int?>,
    private val adjustmentOverlayTarget: MutableState<PlayerAdjustmentTarget?>,
    private val adjustmentOverlayValue: MutableFloatState,
    private val adjustmentOverlayVisible: MutableState<Boolean>,
    private val adjustmentOverlayNonce: MutableIntState,
    private val brightnessLevel: MutableFloatState,
    private val latestOnVolumeChange: State<(Float) -> Unit>,
    private val hapticFeedback: HapticFeedback
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        awaitEachGesture {
            val down = awaitFirstDown(requireUnconsumed = false)
            // A zoom already under way leaves the whole gesture unhandled. The flag is checked
            // again at slop and on every later event, so a zoom that starts mid-drag ends the
            // adjustment.
            if (playerZoomGestureActive.value) return@awaitEachGesture
            // Left half adjusts brightness, right half adjusts volume
            val target = if (down.position.x < size.width / 2f) {
                PlayerAdjustmentTarget.Brightness
            } else {
                PlayerAdjustmentTarget.Volume
            }
            // The start level comes from the latest shared value, clamped to 0..1, and is tracked
            // locally for the rest of the gesture.
            var currentLevel = when (target) {
                PlayerAdjustmentTarget.Brightness -> latestBrightnessLevel.value
                PlayerAdjustmentTarget.Volume -> latestVolumeLevel.value
            }.coerceIn(0f, 1f)
            var adjusting = false

            // Dragging upwards raises the level; the full height maps to a bit more than the whole range
            fun applyAdjustmentDelta(deltaY: Float) {
                val previousLevel = currentLevel
                // Example: on a 1000 px tall area, a move of -100 px raises the level by 100 /
                // 1000 * 1.28 = 0.128. The height floor of 1 avoids dividing by zero.
                currentLevel = (currentLevel - deltaY / size.height.toFloat().coerceAtLeast(1f) * 1.28f)
                    .coerceIn(0f, 1f)
                // Steps under 0.001, such as further drags at a clamped end, send no update and no
                // haptic.
                if (abs(currentLevel - previousLevel) < 0.001f) return
                when (target) {
                    PlayerAdjustmentTarget.Brightness -> brightnessLevel.floatValue = currentLevel
                    PlayerAdjustmentTarget.Volume -> latestOnVolumeChange.value(currentLevel)
                }
                adjustmentOverlayTarget.value = target
                adjustmentOverlayValue.floatValue = currentLevel
                adjustmentOverlayVisible.value = true
                adjustmentOverlayNonce.intValue = adjustmentOverlayNonce.intValue + 1
                performAdjustmentHapticIfNeeded(hapticFeedback, lastAdjustmentHapticMarker, previousLevel, currentLevel)
            }

            // If the callback leaves the change unconsumed, the slop wait goes on, so a sideways
            // start can still turn into an adjustment later. Example: overSlop (8, 10) passes
            // because 10 > 8 * 1.22 = 9.76.
            val dragStart = awaitTouchSlopOrCancellation(down.id) { change, overSlop ->
                if (playerZoomGestureActive.value) return@awaitTouchSlopOrCancellation
                // Only a mostly vertical drag starts an adjustment
                if (abs(overSlop.y) > abs(overSlop.x) * 1.22f) {
                    adjusting = true
                    change.consume()
                    lastAdjustmentHapticMarker.value = null
                    // The overlay is shown here as well, so it appears with the current level even
                    // when the first delta is too small to apply.
                    adjustmentOverlayTarget.value = target
                    adjustmentOverlayValue.floatValue = currentLevel
                    adjustmentOverlayVisible.value = true
                    adjustmentOverlayNonce.intValue = adjustmentOverlayNonce.intValue + 1
                    applyAdjustmentDelta(overSlop.y)
                }
            }
            if (!adjusting || dragStart == null) return@awaitEachGesture

            while (true) {
                val event = awaitPointerEvent()
                if (playerZoomGestureActive.value) return@awaitEachGesture
                if (event.changes.count { it.pressed } > 1) return@awaitEachGesture
                // Follows the first pointer, falling back to any change if its id is absent.
                val change = event.changes.firstOrNull { it.id == down.id } ?: event.changes.firstOrNull()
                if (change == null || !change.pressed) return@awaitEachGesture
                val deltaY = change.positionChange().y
                // Only vertical movement is consumed. Events without it pass on.
                if (abs(deltaY) > 0f) {
                    change.consume()
                    applyAdjustmentDelta(deltaY)
                }
            }
        }
    }
}
