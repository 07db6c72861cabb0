/*
 * On disposal, reads the player's current position once and stores it in lastKnownPosition. It
 * saves that position as progress for this title slug and episode through the view model, then
 * releases the player.
 */
package com.example.hanakori

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableLongState
import androidx.media3.exoplayer.ExoPlayer
import com.example.hanakori.data.EpisodeDetail
import com.example.hanakori.data.EpisodeDetailResponse

internal class TelevisionPlayerDisposableEffect(
    private val player: ExoPlayer,
    private val viewModel: HanakoriViewModel,
    private val state: EpisodeDetailResponse,
    private val episode: EpisodeDetail,
    private val lastKnownPosition: MutableLongState
) : DisposableEffectResult {

    /**
     * Captures a playback snapshot before releasing ExoPlayer.
     */
    override fun dispose() {
        val currentPosition = player.currentPosition

        lastKnownPosition.longValue = currentPosition
        viewModel.saveProgress(state.title.slug, episode.id, episode.name, currentPosition)
        // Release comes last because the position has to be read from the player before it is
        // released. Both writes use that single read.
        player.release()
    }
}
