/*
 * Removes the given playback listener from the player when Compose disposes the effect returning
 * it.
 */
package com.example.hanakori

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

class TelevisionListenerDisposable(
    private val player: ExoPlayer,
    private val listener: TelevisionPlaybackListener
) : DisposableEffectResult {
    override fun dispose() { player.removeListener(listener) }
}
