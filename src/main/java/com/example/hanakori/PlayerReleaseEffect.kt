/*
 * Tears down playback when its effect is disposed. It exits fullscreen, records the player's
 * current position in shared state, and saves progress under the title slug and episode. The
 * player is released last.
 */
package com.example.hanakori

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableLongState
import androidx.media3.exoplayer.ExoPlayer
import com.example.hanakori.data.EpisodeDetail
import com.example.hanakori.data.EpisodeDetailResponse

internal class PlayerReleaseEffect(
    private val onFullscreenChanged: (Boolean) -> Unit,
    private val player: ExoPlayer,
    private val viewModel: HanakoriViewModel,
    private val state: EpisodeDetailResponse,
    private val episode: EpisodeDetail,
    private val lastKnownPositionState: MutableLongState,
) : DisposableEffectResult {
    override fun dispose() {
        onFullscreenChanged(false)
        // The position is read once before release, so the shared state and the saved progress get
        // the same value.
        val currentPosition = player.currentPosition
        lastKnownPositionState.longValue = currentPosition
        viewModel.saveProgress(
            state.title.slug,
            episode.id,
            episode.name,
            currentPosition,
        )
        player.release()
    }
}
