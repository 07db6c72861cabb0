/*
 * Helpers for the player screen that hold no state of their own. They normalise the stream's
 * rotation, sort playback errors into those a lower quality might cure, pick the next quality
 * down, and toggle or seek the ExoPlayer. They also keep the double-tap seek overlay counters and
 * the drag haptic marker in Compose state, and frame one cell of a timeline sprite sheet in an
 * ImageView. The overlay nonce and the haptic marker only work when the caller passes the same
 * state objects on every call.
 */
package com.example.hanakori

import android.graphics.Matrix
import android.widget.ImageView
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.example.hanakori.data.EpisodeQuality
import kotlin.math.roundToInt

/**
 * The video's rotation snapped to 0, 90, 180 or 270; no format reads as 0.
 */
fun normalizeRotationDegrees(format: Format?): Int {
    // Folds any angle into 0..359, negatives included: -90 gives (-90 + 360) % 360 = 270.
    val degrees = ((format?.rotationDegrees ?: 0) % 360 + 360) % 360
    // Rounds to the nearest quarter turn with integer division: 100 gives 145 / 90 * 90 = 90, and
    // 320 gives 365 / 90 * 90 = 360, which the final % 360 turns into 0.
    return (degrees + 45) / 90 * 90 % 360
}

private val UNSUPPORTED_QUALITY_ERROR_CODES = setOf(
    PlaybackException.ERROR_CODE_DECODER_INIT_FAILED,
    PlaybackException.ERROR_CODE_DECODER_QUERY_FAILED,
    PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED,
    PlaybackException.ERROR_CODE_DECODING_FORMAT_EXCEEDS_CAPABILITIES,
)

/**
 * True when this device cannot decode the chosen quality.
 */
fun isUnsupportedQualityPlaybackError(error: PlaybackException): Boolean =
    error.errorCode in UNSUPPORTED_QUALITY_ERROR_CODES

/**
 * Another quality can help with decoding and container errors. Network and HTTP errors are left
 * to the source refresh, since every quality comes from the same sources.
 */
fun shouldAttemptAutomaticQualityFallback(error: PlaybackException): Boolean =
    isUnsupportedQualityPlaybackError(error) || error.errorCode in setOf(
        PlaybackException.ERROR_CODE_DECODING_FAILED,
        PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED,
        PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED,
    )

/**
 * The highest playable quality below the selected one, so repeated failures only step down and
 * end once the lowest quality has failed too.
 */
fun findNearestFallbackQuality(qualities: List<EpisodeQuality>, selected: EpisodeQuality): EpisodeQuality? =
    qualities
        .filter { it.playbackUrl.isNotBlank() && it.height < selected.height && it != selected }
        .maxByOrNull { it.height }

/**
 * Uses the server label when present, else the height, so a quality with a blank label and height
 * 720 shows as 720p.
 */
fun qualityDisplayLabel(quality: EpisodeQuality): String =
    quality.quality.ifBlank { "${quality.height}p" }

fun MutableState<String>.clearPlaybackIssue() {
    value = ""
}

/**
 * Whether the player plays or is about to (playWhenReady, also while it buffers) and has not ended.
 */
val ExoPlayer.playsOrIsAboutTo: Boolean
    get() = playWhenReady && playbackState != Player.STATE_ENDED

/**
 * Pauses a player that [playsOrIsAboutTo], otherwise starts it (from the start after the end).
 * Returns whether the player now plays.
 */
fun ExoPlayer.togglePlayback(): Boolean {
    // A player that has ended counts as stopped here even with playWhenReady still set, so a
    // toggle after the end restarts playback instead of pausing.
    if (playsOrIsAboutTo) {
        pause()
        return false
    }
    // An idle player, for example after an error, has to be prepared again before play can start
    // it.
    if (playbackState == Player.STATE_IDLE) prepare()
    if (playbackState == Player.STATE_ENDED) seekTo(0L)
    play()
    return true
}

/**
 * Seeks by deltaMs, kept within 0 and the known duration.
 */
fun ExoPlayer.seekPlayer(deltaMs: Long) {
    // Example: at 5,000 ms, a -10,000 ms step gives -5,000, which is clamped to 0.
    val target = (currentPosition + deltaMs).coerceAtLeast(0L)
    // The upper clamp applies only when the duration is known; C.TIME_UNSET or 0 leaves the target
    // unbounded.
    seekTo(if (duration != C.TIME_UNSET && duration > 0L) target.coerceAtMost(duration) else target)
}

/**
 * Seeks 10 s in the direction (-1 back, 1 forward). Taps in the same direction add up on the
 * overlay; the nonce changes on every tap. Television has no overlay for this.
 */
fun seekFromPhoneDoubleTap(
    onSeekBackward: () -> Unit,
    onSeekForward: () -> Unit,
    isTelevision: Boolean,
    skipOverlayDirection: MutableIntState,
    skipOverlaySeconds: MutableIntState,
    skipOverlayNonce: MutableIntState,
    direction: Int,
) {
    if (direction < 0) onSeekBackward() else onSeekForward()
    if (isTelevision) return
    // Two forward taps give 10 then 20 seconds; a backward tap after them restarts at 10, as does
    // any tap after the screen resets the direction to 0.
    skipOverlaySeconds.intValue = if (skipOverlayDirection.intValue == direction) skipOverlaySeconds.intValue + 10 else 10
    skipOverlayDirection.intValue = direction
    // Bumping the nonce restarts any effect keyed on it, even when direction and seconds repeat.
    skipOverlayNonce.intValue += 1
}

/**
 * One tick for every tenth of the range crossed, and at both ends.
 */
fun performAdjustmentHapticIfNeeded(
    hapticFeedback: HapticFeedback,
    lastAdjustmentHapticMarker: MutableState<Int?>,
    previousLevel: Float,
    currentLevel: Float,
) {
    val marker = (currentLevel * 10f).roundToInt()
    // Markers are tenths of the level: moving from 0.34 (marker 3) to 0.36 (marker 4) crosses a
    // tenth and ticks once.
    val crossed = (previousLevel * 10f).roundToInt() != marker
    // The ends always qualify, but the stored marker stops a repeat: holding at 1.0 keeps marker
    // 10 and ticks only once.
    if ((crossed || currentLevel <= 0f || currentLevel >= 1f) && lastAdjustmentHapticMarker.value != marker) {
        lastAdjustmentHapticMarker.value = marker
        hapticFeedback.performHapticFeedback(HapticFeedbackType.TextHandleMove)
    }
}

/**
 * Shows one frame of a sprite sheet: scales a single cell to the view, shifts the sheet to that
 * cell and applies the video's rotation and flips around the view centre.
 */
internal fun applyTimelinePreviewSpriteMatrix(
    imageView: ImageView,
    spec: TimelinePreviewFrameSpec,
    rotationDegrees: Int,
    mirrored: Boolean,
    upsideDown: Boolean,
) {
    val drawable = imageView.drawable ?: return
    if (spec.columns <= 0 || spec.rows <= 0 || imageView.width <= 0 || imageView.height <= 0) return
    val frameWidth = drawable.intrinsicWidth.toFloat() / spec.columns
    val frameHeight = drawable.intrinsicHeight.toFloat() / spec.rows
    if (frameWidth <= 0f || frameHeight <= 0f) return
    // Fits the whole cell inside the view: a 1000x600 sheet with 5 columns and 3 rows has 200x200
    // cells, and a 400x300 view gives min(2, 1.5) = 1.5.
    val scale = minOf(imageView.width / frameWidth, imageView.height / frameHeight)
    val centerX = imageView.width / 2f
    val centerY = imageView.height / 2f
    imageView.scaleType = ImageView.ScaleType.MATRIX
    imageView.imageMatrix = Matrix().apply {
        // Post-operations apply in order: first move the wanted cell to the origin (column 2, row
        // 1 gives -400, -200 in the example), then scale it, then centre it, here by (400 - 300) /
        // 2 = 50 horizontally.
        postTranslate(-spec.columnIndex * frameWidth, -spec.rowIndex * frameHeight)
        postScale(scale, scale)
        postTranslate((imageView.width - frameWidth * scale) / 2f, (imageView.height - frameHeight * scale) / 2f)
        // Rotation and flips come last and pivot on the view centre, so they turn the already
        // centred cell in place.
        if (rotationDegrees != 0) postRotate(rotationDegrees.toFloat(), centerX, centerY)
        if (mirrored) postScale(-1f, 1f, centerX, centerY)
        if (upsideDown) postScale(1f, -1f, centerX, centerY)
    }
}
