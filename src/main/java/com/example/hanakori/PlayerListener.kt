/*
 * Copies ExoPlayer callbacks into Compose state holders and runs error recovery for one episode's
 * playback. Play state, duration, position and rotation are written into shared mutable states
 * that the UI reads. Position is left alone while the user scrubs. When playback ends, the episode
 * is marked watched and the next episode is opened at most once until the player becomes ready
 * again. On an error the listener first switches to a nearby quality, then refreshes the sources
 * once, and finally shows a failure message with the controls visible.
 */
package com.example.hanakori

import android.content.Context
import android.util.Log
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.exoplayer.ExoPlayer
import com.example.hanakori.data.EpisodeDetail
import com.example.hanakori.data.EpisodeQuality
import com.example.hanakori.data.EpisodeSummary

internal class PlayerListener(
    private val player: ExoPlayer,
    private val isPlayingState: MutableState<Boolean>,
    private val viewModel: HanakoriViewModel,
    private val episode: EpisodeDetail,
    private val nextEpisode: EpisodeSummary?,
    private val onOpenEpisode: (Int) -> Unit,
    private val durationMsState: MutableLongState,
    private val isScrubbingState: MutableState<Boolean>,
    private val currentPositionMsState: MutableLongState,
    private val endedNavigationHandledState: MutableState<Boolean>,
    private val playbackIssueMessageState: MutableState<String>,
    private val detectedRotationDegreesState: MutableIntState,
    private val transformNonceState: MutableIntState,
    private val selectedQuality: EpisodeQuality,
    private val visibleQualities: List<EpisodeQuality>,
    private val context: Context,
    private val selectedQualityLabelState: MutableState<String>,
    private val selectedQualityHeightState: MutableIntState,
    private val sourceRecoveryAttemptedState: MutableState<Boolean>,
    private val controlsVisibleState: MutableState<Boolean>,
    private val controlsNonceState: MutableLongState,
) : Player.Listener {
    /**
     * Reads player.isPlaying rather than playWhenReady, because a request to play does not mean
     * playback has started, for example while buffering.
     */
    override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
        isPlayingState.value = player.isPlaying
    }

    override fun onIsPlayingChanged(isPlaying: Boolean) {
        isPlayingState.value = isPlaying
    }

    override fun onPlaybackStateChanged(playbackState: Int) {
        // A non-positive duration, such as the unknown-duration value, is stored as 0, so the UI
        // never sees a negative total.
        durationMsState.longValue = player.duration.takeIf { it > 0 } ?: 0L
        // Skipped while the user is scrubbing, so a state update does not pull the thumb away from
        // the position being dragged.
        if (!isScrubbingState.value) {
            currentPositionMsState.longValue = player.currentPosition.coerceAtLeast(0L)
        }
        isPlayingState.value = player.isPlaying
        when (playbackState) {
            Player.STATE_READY -> {
                // Allows end-of-episode navigation again each time playback becomes ready.
                endedNavigationHandledState.value = false
                if (playbackIssueMessageState.value.isNotBlank()) {
                    playbackIssueMessageState.value = ""
                }
            }

            Player.STATE_ENDED -> {
                viewModel.markEpisodeWatched(episode.id)
                // The flag stops repeated ENDED callbacks from opening the next episode twice.
                // When there is no next episode, only the watched mark is applied.
                if (!endedNavigationHandledState.value && nextEpisode != null) {
                    endedNavigationHandledState.value = true
                    onOpenEpisode(nextEpisode.id)
                }
            }
        }
    }

    /**
     * This callback and the next two each recompute the rotation from the current video format and
     * bump the nonce. The transform is then reapplied even when the degrees have not changed.
     */
    override fun onRenderedFirstFrame() {
        detectedRotationDegreesState.intValue = normalizeRotationDegrees(player.videoFormat)
        transformNonceState.intValue += 1
    }

    override fun onVideoSizeChanged(videoSize: VideoSize) {
        detectedRotationDegreesState.intValue = normalizeRotationDegrees(player.videoFormat)
        transformNonceState.intValue += 1
    }

    override fun onTracksChanged(tracks: Tracks) {
        detectedRotationDegreesState.intValue = normalizeRotationDegrees(player.videoFormat)
        transformNonceState.intValue += 1
    }

    override fun onPlayerError(error: PlaybackException) {
        // Uses the height when the quality string is blank, so a height of 720 becomes "720p".
        val qualityLabel = selectedQuality.quality.ifBlank { "${selectedQuality.height}p" }
        Log.e(
            "HanakoriPlayer",
            "Playback failed for $qualityLabel (${selectedQuality.contentType}) ${selectedQuality.playbackUrl}",
            error,
        )
        val isQualityPlaybackError = isUnsupportedQualityPlaybackError(error)
        // Recovery order: switch to a nearby quality, then reload the sources once, then give up.
        val fallbackQuality = if (shouldAttemptAutomaticQualityFallback(error)) {
            findNearestFallbackQuality(visibleQualities, selectedQuality)
        } else {
            null
        }
        // Only the selection states change here, and the return skips source recovery. A message
        // is shown only for errors classified as unsupported-quality ones.
        if (fallbackQuality != null) {
            if (isQualityPlaybackError) {
                playbackIssueMessageState.value = context.getString(
                    R.string.player_quality_not_supported_switched,
                    qualityDisplayLabel(selectedQuality),
                    qualityDisplayLabel(fallbackQuality),
                )
            }
            selectedQualityLabelState.value = fallbackQuality.quality
            selectedQualityHeightState.intValue = fallbackQuality.height
            return
        }

        // Sources are refreshed once per listener state. The flag is set before the refresh, so a
        // later error reaches the final failure branch.
        if (!sourceRecoveryAttemptedState.value) {
            if (isQualityPlaybackError) {
                playbackIssueMessageState.value = context.getString(
                    R.string.player_quality_not_supported_retrying,
                    qualityDisplayLabel(selectedQuality),
                )
            }
            sourceRecoveryAttemptedState.value = true
            viewModel.refreshEpisodeSources(episode.id, true)
            return
        }

        playbackIssueMessageState.value = if (isQualityPlaybackError) {
            context.getString(R.string.player_playback_failed)
        } else {
            context.getString(R.string.player_playback_failed)
        }
        // Forces the controls to show and bumps their nonce, so observers treat this as a new show
        // request, then marks playback as stopped.
        controlsVisibleState.value = true
        controlsNonceState.longValue += 1L
        isPlayingState.value = false
    }
}
