/*
 * Mirrors ExoPlayer callbacks into Compose state for the TV player and reacts to the end of
 * playback and to errors. Play and state callbacks copy the duration, position and playing flag;
 * reaching the end marks the episode watched and opens the next one once, and reaching ready
 * re-arms that guard and clears an issue message. Three video callbacks recompute rotation and
 * bump a nonce. Errors step down to a fallback quality when one is found, or else refresh the
 * sources once, with sourceRecoveryAttempted as the one-shot flag kept across calls.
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

class TelevisionPlaybackListener(
    private val player: ExoPlayer,
    private val isPlaying: MutableState<Boolean>,
    private val viewModel: HanakoriViewModel,
    private val episode: EpisodeDetail,
    private val nextEpisode: EpisodeSummary?,
    private val onOpenEpisode: (Int) -> Unit,
    private val durationMs: MutableLongState,
    private val currentPositionMs: MutableLongState,
    private val endedNavigationHandled: MutableState<Boolean>,
    private val playbackIssueMessage: MutableState<String>,
    private val detectedRotationDegrees: MutableIntState,
    private val transformNonce: MutableIntState,
    private val selectedQuality: EpisodeQuality,
    private val selectedContentType: String,
    private val selectedPlaybackUrl: String,
    private val context: Context,
    private val selectedQualityLabel: MutableState<String>,
    private val selectedQualityHeight: MutableIntState,
    private val sourceRecoveryAttempted: MutableState<Boolean>,
    private val controlsVisible: MutableState<Boolean>,
    private val controlsNonce: MutableLongState
) : Player.Listener {
    override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
        // Reads player.isPlaying instead of playWhenReady, since playWhenReady can be true while
        // the player is still buffering and not playing.
        isPlaying.value = player.isPlaying
    }

    override fun onIsPlayingChanged(isPlaying: Boolean) {
        this.isPlaying.value = isPlaying
    }

    override fun onPlaybackStateChanged(playbackState: Int) {
        // An unknown duration is reported as a negative value, so anything not above zero is
        // stored as 0.
        durationMs.longValue = player.duration.takeIf { it > 0L } ?: 0L
        currentPositionMs.longValue = player.currentPosition.coerceAtLeast(0L)
        isPlaying.value = player.isPlaying
        if (playbackState == Player.STATE_ENDED) {
            viewModel.markEpisodeWatched(episode.id)
            // The watched mark is written on every end, but navigation runs only once until a
            // later ready state clears the guard.
            if (!endedNavigationHandled.value && nextEpisode != null) {
                endedNavigationHandled.value = true
                onOpenEpisode(nextEpisode.id)
            }
        } else if (playbackState == Player.STATE_READY) {
            // Re-arming here lets a later end, after a replay or a seek back, open the next
            // episode again.
            endedNavigationHandled.value = false
            if (playbackIssueMessage.value.isNotBlank()) {
                playbackIssueMessage.clearPlaybackIssue()
            }
        }
    }

    override fun onRenderedFirstFrame() {
        // Rotation is recomputed on the first frame, size changes and track changes, and the nonce
        // changes each time even when the degrees stay the same.
        detectedRotationDegrees.intValue = normalizeRotationDegrees(player.videoFormat)
        transformNonce.intValue = transformNonce.intValue + 1
    }

    override fun onVideoSizeChanged(videoSize: VideoSize) {
        detectedRotationDegrees.intValue = normalizeRotationDegrees(player.videoFormat)
        transformNonce.intValue = transformNonce.intValue + 1
    }

    override fun onTracksChanged(tracks: Tracks) {
        detectedRotationDegrees.intValue = normalizeRotationDegrees(player.videoFormat)
        transformNonce.intValue = transformNonce.intValue + 1
    }

    override fun onPlayerError(error: PlaybackException) {
        // A blank quality name falls back to the height, for example 720 gives "720p".
        val qualityLabel = selectedQuality.quality.ifBlank { "${selectedQuality.height}p" }
        Log.e(
            "HanakoriPlayer",
            "Playback failed for $qualityLabel ($selectedContentType) $selectedPlaybackUrl",
            error
        )
        val isUnsupportedCurrentSelection = isUnsupportedQualityPlaybackError(error)
        // A fallback is looked up only for errors that shouldAttemptAutomaticQualityFallback
        // accepts; any other error takes the refresh path.
        val fallbackQuality = if (shouldAttemptAutomaticQualityFallback(error)) {
            findNearestFallbackQuality(episode.qualities, selectedQuality)
        } else {
            null
        }
        if (fallbackQuality != null) {
            if (isUnsupportedCurrentSelection) {
                playbackIssueMessage.value = context.getString(
                    R.string.player_quality_not_supported_switched,
                    qualityDisplayLabel(selectedQuality),
                    qualityDisplayLabel(fallbackQuality)
                )
            }
            // On this path only the chosen quality and the saved preference change; no source
            // refresh is requested.
            selectedQualityLabel.value = fallbackQuality.quality
            selectedQualityHeight.intValue = fallbackQuality.height
            viewModel.savePreferredQuality(fallbackQuality.quality, fallbackQuality.height)
        } else {
            // The first failure without a fallback quality refreshes the sources once.
            if (!sourceRecoveryAttempted.value) {
                if (isUnsupportedCurrentSelection) {
                    playbackIssueMessage.value = context.getString(
                        R.string.player_quality_not_supported_retrying,
                        qualityDisplayLabel(selectedQuality)
                    )
                } else {
                    playbackIssueMessage.value = context.getString(R.string.player_playback_failed)
                    controlsVisible.value = true
                    controlsNonce.longValue = controlsNonce.longValue + 1L
                }
                // The flag is set before the refresh, so a second failure without a fallback takes
                // the final branch instead of refreshing again.
                sourceRecoveryAttempted.value = true
                viewModel.refreshEpisodeSources(episode.id, true)
            } else {
                playbackIssueMessage.value =
                    if (isUnsupportedCurrentSelection) {
                        context.getString(R.string.player_playback_failed)
                    } else {
                        context.getString(R.string.player_playback_failed)
                    }
                // After recovery has been tried, the controls are shown and the playing flag is
                // cleared along with the failure message.
                controlsVisible.value = true
                controlsNonce.longValue = controlsNonce.longValue + 1L
                isPlaying.value = false
            }
        }
    }
}
