/*
 * Turns D-pad, keyboard and media key presses into player actions and control-overlay state for
 * the TV player, and reports whether each press was consumed. Compose calls it as a key-event
 * lambda; it unwraps the native Android event and dispatches on the key code. The playback and
 * seek keys follow one pattern: pick the control the overlay should reveal, act on the player,
 * show the controls and bump the nonce. While controls are locked those keys fall through
 * unconsumed, and up and down are taken only when the controls are hidden.
 */
package com.example.hanakori

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.key.KeyEvent
import androidx.media3.exoplayer.ExoPlayer

internal class TelevisionKeyHandler(
    private val onBack: () -> Unit,
    private val player: ExoPlayer,
    private val controlsVisible: MutableState<Boolean>,
    private val controlsLocked: State<Boolean>,
    private val revealTarget: MutableState<TvPlayerRevealTarget>,
    private val controlsNonce: MutableLongState,
    private val isPlaying: MutableState<Boolean>
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean = handleNativeKeyEvent(event.nativeKeyEvent)

    // Returns whether the key event was consumed.
    private fun handleNativeKeyEvent(nativeEvent: android.view.KeyEvent): Boolean {
    // Key-up events are never consumed; a held key sends repeated ACTION_DOWN events, so holding
    // left or right seeks again on each repeat.
    if (nativeEvent.action != android.view.KeyEvent.ACTION_DOWN) return false
    when (nativeEvent.keyCode) {
        android.view.KeyEvent.KEYCODE_BACK,
        android.view.KeyEvent.KEYCODE_ESCAPE -> {
            // Back is always consumed: a visible or locked overlay is hidden first, and only a
            // press with hidden, unlocked controls leaves the screen.
            if (controlsVisible.value || controlsLocked.value) {
                controlsVisible.value = false
            } else {
                onBack()
            }
            return true
        }

        android.view.KeyEvent.KEYCODE_DPAD_CENTER,
        android.view.KeyEvent.KEYCODE_ENTER,
        android.view.KeyEvent.KEYCODE_NUMPAD_ENTER,
        android.view.KeyEvent.KEYCODE_SPACE,
        android.view.KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE,
        android.view.KeyEvent.KEYCODE_MEDIA_PLAY,
        android.view.KeyEvent.KEYCODE_MEDIA_PAUSE -> {
            if (!controlsLocked.value) {
                revealTarget.value = TvPlayerRevealTarget.Play
                // The dedicated play and pause keys only switch when the player is in the other
                // state; the rest toggle.
                val playing = player.playsOrIsAboutTo
                val keepsState = nativeEvent.keyCode == android.view.KeyEvent.KEYCODE_MEDIA_PLAY && playing ||
                    nativeEvent.keyCode == android.view.KeyEvent.KEYCODE_MEDIA_PAUSE && !playing
                // Example: MEDIA_PAUSE while playing gives keepsState false, so playback toggles;
                // MEDIA_PAUSE while paused keeps the current value.
                isPlaying.value = if (keepsState) playing else player.togglePlayback()
                controlsVisible.value = true
                // Incrementing the nonce always changes its value, so observers see a new press
                // even when visibility was already true.
                controlsNonce.longValue = controlsNonce.longValue + 1L
                return true
            }
        }

        android.view.KeyEvent.KEYCODE_DPAD_LEFT,
        android.view.KeyEvent.KEYCODE_MEDIA_REWIND,
        android.view.KeyEvent.KEYCODE_MEDIA_SKIP_BACKWARD -> {
            if (!controlsLocked.value) {
                revealTarget.value = TvPlayerRevealTarget.Progress
                player.seekPlayer(-10_000L)
                controlsVisible.value = true
                controlsNonce.longValue = controlsNonce.longValue + 1L
                return true
            }
        }

        android.view.KeyEvent.KEYCODE_DPAD_RIGHT,
        android.view.KeyEvent.KEYCODE_MEDIA_FAST_FORWARD,
        android.view.KeyEvent.KEYCODE_MEDIA_SKIP_FORWARD -> {
            if (!controlsLocked.value) {
                revealTarget.value = TvPlayerRevealTarget.Progress
                player.seekPlayer(10_000L)
                controlsVisible.value = true
                controlsNonce.longValue = controlsNonce.longValue + 1L
                return true
            }
        }

        android.view.KeyEvent.KEYCODE_DPAD_UP -> {
            // With controls already visible, up and down are not consumed and return false at the
            // end.
            if (!controlsVisible.value) {
                revealTarget.value = TvPlayerRevealTarget.Back
                controlsVisible.value = true
                controlsNonce.longValue = controlsNonce.longValue + 1L
                return true
            }
        }

        android.view.KeyEvent.KEYCODE_DPAD_DOWN -> {
            if (!controlsVisible.value) {
                revealTarget.value = TvPlayerRevealTarget.Settings
                controlsVisible.value = true
                controlsNonce.longValue = controlsNonce.longValue + 1L
                return true
            }
        }
    }
    // Locked playback and seek keys, and every unlisted key, reach here unconsumed.
    return false
}
}
