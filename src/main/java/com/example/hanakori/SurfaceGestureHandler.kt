/*
 * Holds two tap handlers for the player surface. LockedControlsTapHandler reacts to each single
 * tap by showing the unlock control and bumping its counter. SurfaceGestureHandler sends double
 * taps to seekFromPhoneDoubleTap with direction -1 for the left half and 1 for the right, passing
 * its callbacks and skip overlay states along unchanged. It sends single taps to onSurfaceTap.
 */
package com.example.hanakori

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class LockedControlsTapHandler(
    private val lockedUnlockVisible: MutableState<Boolean>,
    private val lockedUnlockNonce: MutableLongState
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // The counter rises on every tap, even while the control is already visible, so repeated
        // taps still change state.
        detectTapGestures(
            onTap = {
                lockedUnlockVisible.value = true
                lockedUnlockNonce.longValue = lockedUnlockNonce.longValue + 1L
            }
        )
    }
}

/**
 * Because onDoubleTap is set, detectTapGestures holds back a single tap until the double-tap
 * timeout passes, so onSurfaceTap fires with a short delay.
 */
internal class SurfaceGestureHandler(
    private val onSeekBackward: () -> Unit,
    private val onSeekForward: () -> Unit,
    private val isTelevision: Boolean,
    private val skipOverlayDirection: MutableIntState,
    private val skipOverlaySeconds: MutableIntState,
    private val skipOverlayNonce: MutableIntState,
    private val onSurfaceTap: () -> Unit
) : PointerInputEventHandler {
    // A double tap on the left half seeks backward, on the right half forward.
    override suspend fun PointerInputScope.invoke(): Unit = detectTapGestures(
        onDoubleTap = { offset ->
            if (offset.x < size.width / 2f) {
                seekFromPhoneDoubleTap(
                    onSeekBackward = onSeekBackward,
                    onSeekForward = onSeekForward,
                    isTelevision = isTelevision,
                    skipOverlayDirection = skipOverlayDirection,
                    skipOverlaySeconds = skipOverlaySeconds,
                    skipOverlayNonce = skipOverlayNonce,
                    direction = -1
                )
            } else {
                seekFromPhoneDoubleTap(
                    onSeekBackward = onSeekBackward,
                    onSeekForward = onSeekForward,
                    isTelevision = isTelevision,
                    skipOverlayDirection = skipOverlayDirection,
                    skipOverlaySeconds = skipOverlaySeconds,
                    skipOverlayNonce = skipOverlayNonce,
                    direction = 1
                )
            }
        },
        onTap = { onSurfaceTap() }
    )

}
