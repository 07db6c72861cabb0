/*
 * On disposal, unregisters this listener from the player, so no further callbacks write into the
 * state it holds.
 */
package com.example.hanakori

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

internal class PlayerListenerRemoval(
    private val player: ExoPlayer,
    private val listener: Player.Listener,
) : DisposableEffectResult {
    override fun dispose() {
        player.removeListener(listener)
    }
}
