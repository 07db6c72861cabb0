package com.example.hanakori

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Each tap shows the unlock control and bumps the nonce, so repeated taps register even while it
 * is already visible.
 */
internal class SurfaceGestureHandler(
    private val lockedUnlockVisible: MutableState<Boolean>,
    private val lockedUnlockNonce: MutableLongState
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures(
            onTap = {
                lockedUnlockVisible.value = true
                lockedUnlockNonce.longValue = lockedUnlockNonce.longValue + 1L
            }
        )
    }
}
