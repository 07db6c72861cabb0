/*
 * Shows an episode full screen. PlayerScreen loads the episode details and shows one of four
 * things: a spinner, an error pane with retry, a waiting pane that polls for sources while none is
 * playable, or PlayerContent. PlayerContent builds one ExoPlayer per episode id and keeps all
 * playback and UI state in Compose state keyed on that player, so opening another episode starts
 * everything afresh. A listener effect and a 500 ms polling loop feed position, duration and play
 * status into that state. Controls, settings sheet, episode switcher, touch gestures and
 * television keys write back into that state and into the player. Effects tie window brightness,
 * media volume, system bars and orientation to the player's lifetime, and their declaration order
 * matters because Compose disposes effects in reverse.
 */
package com.example.hanakori

import android.content.Context
import android.content.ContextWrapper
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.media.AudioManager
import android.util.Base64
import android.view.LayoutInflater
import android.view.TextureView
import android.view.Window
import androidx.activity.ComponentActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.example.hanakori.data.EpisodeDetailResponse
import com.example.hanakori.data.EpisodeQuality
import com.example.hanakori.ui.theme.ColorTokens
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.drop

@Composable
fun PlayerScreen(
    episodeId: Int,
    viewModel: HanakoriViewModel,
    onBack: () -> Unit,
    onTitleClick: (String) -> Unit,
    onPlay: (Int) -> Unit,
) {
    val isTelevision = rememberIsTelevision()
    // Keyed on episodeId, so the load is launched again whenever the screen moves to another
    // episode.
    LaunchedEffect(episodeId) {
        viewModel.loadEpisode(episodeId)
    }
    Box(Modifier.fillMaxSize().background(Color.Black)) {
        when (val state = viewModel.episodeDetails[episodeId]) {
            is AsyncState.Data -> if (state.value.episode.qualities.any { it.playbackUrl.isNotBlank() }) {
                // Reached only when some quality has a non-blank playback URL, the same filter
                // PlayerContent applies, so its visibleQualities is never empty and the
                // visibleQualities.first() fallback there cannot throw.
                PlayerContent(
                    state = state.value,
                    isTelevision = isTelevision,
                    viewModel = viewModel,
                    onBack = onBack,
                    onTitleClick = onTitleClick,
                    onPlay = onPlay,
                )
            } else {
                PlayerProcessingPane(episodeId, state.value, isTelevision, viewModel, onBack)
            }

            is AsyncState.Error -> PlayerMessagePane(onBack = onBack) {
                EmptyPane(title = stringResource(R.string.player_open_error), message = state.message)
                Button(onClick = { viewModel.loadEpisode(episodeId, force = true) }) {
                    Text(stringResource(R.string.common_repeat))
                }
            }

            else -> CircularProgressIndicator(Modifier.align(Alignment.Center), color = ColorTokens.accent)
        }
    }
}

/**
 * An episode without playable qualities is still being processed: its sources are polled while
 * this pane is shown, and the polling stops when the pane leaves.
 */
@Composable
private fun PlayerProcessingPane(
    episodeId: Int,
    state: EpisodeDetailResponse,
    isTelevision: Boolean,
    viewModel: HanakoriViewModel,
    onBack: () -> Unit,
) {
    // Keyed on the id, so a new id disposes the old effect, cancelling polling for the old id,
    // before polling starts for the new one; once playable sources arrive, PlayerScreen swaps this
    // pane for PlayerContent and the same dispose runs.
    DisposableEffect(episodeId) {
        viewModel.awaitEpisodeSources(episodeId)
        onDispose { viewModel.cancelEpisodeSourcesPolling(episodeId) }
    }
    PlayerMessagePane(onBack = onBack) {
        CircularProgressIndicator(color = ColorTokens.accent)
        EmptyPane(
            title = stringResource(R.string.player_processing_title),
            message = stringResource(
                if (isTelevision) R.string.player_processing_message_tv else R.string.player_processing_message
            ),
        )
        // Joins the non-blank names with a middle dot, so a blank episode name leaves only the
        // title.
        Text(
            text = listOf(state.title.name, state.episode.name).filter { it.isNotBlank() }.joinToString(" · "),
            color = ColorTokens.textSecondary,
            textAlign = TextAlign.Center,
        )
        // Lets the viewer ask for a forced refresh without waiting for the next poll.
        Button(onClick = { viewModel.refreshEpisodeSources(episodeId, force = true) }) {
            Text(stringResource(R.string.player_check_now))
        }
    }
}

/**
 * Frame for the non-playing states: a back button in the top corner within the safe drawing area
 * and the given content centred in a column with white text.
 */
@Composable
private fun PlayerMessagePane(onBack: () -> Unit, content: @Composable () -> Unit) {
    Box(Modifier.fillMaxSize().safeDrawingPadding()) {
        IconButton(onClick = onBack, modifier = Modifier.padding(8.dp), content = backIconWhite)
        CompositionLocalProvider(LocalContentColor provides Color.White) {
            Column(
                modifier = Modifier.align(Alignment.Center).padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                content()
            }
        }
    }
}

/**
 * The preferred quality by label, then by height, then the nearest height below it; without a
 * preference (or nothing below it) the highest quality.
 */
internal fun resolvePlayerQuality(qualities: List<EpisodeQuality>, label: String, height: Int): EpisodeQuality? =
    qualities.firstOrNull { label.isNotBlank() && it.quality.equals(label, ignoreCase = true) }
        ?: qualities.firstOrNull { height > 0 && it.height == height }
        ?: qualities.filter { height > 0 && it.height < height }.maxByOrNull { it.height }
        ?: qualities.maxByOrNull { it.height }

/**
 * Calls that open another episode go through onPlay, and onTitleClick leaves to the title page.
 * The television key handler is remembered once per player, so it reads onBack through
 * latestOnBack and always calls the current one.
 */
@Composable
private fun PlayerContent(
    state: EpisodeDetailResponse,
    isTelevision: Boolean,
    viewModel: HanakoriViewModel,
    onBack: () -> Unit,
    onTitleClick: (String) -> Unit,
    onPlay: (Int) -> Unit,
) {
    val context = LocalContext.current
    // Null when the context chain has no activity; fullscreen, orientation and brightness handling
    // are then skipped.
    val activity = remember(context) { context.findComponentActivity() }
    val episode = state.episode
    // A new episode id builds a new player, and since every state below is remembered with the
    // player as key, all of it resets to its initial value for that episode.
    val player = remember(episode.id) { ExoPlayer.Builder(context).build() }

    val isPlaying = remember(player) { mutableStateOf(false) }
    val durationMs = remember(player) { mutableLongStateOf(0L) }
    val currentPositionMs = remember(player) { mutableLongStateOf(0L) }
    val isScrubbing = remember(player) { mutableStateOf(false) }
    val endedNavigationHandled = remember(player) { mutableStateOf(false) }
    val playbackIssueMessage = remember(player) { mutableStateOf("") }
    val detectedRotationDegrees = remember(player) { mutableIntStateOf(0) }
    val transformNonce = remember(player) { mutableIntStateOf(0) }
    // These start from the saved preference; picking a quality in the settings sheet updates both
    // and saves them again.
    val selectedQualityLabel = remember(player) { mutableStateOf(viewModel.preferredQualityLabel()) }
    val selectedQualityHeight = remember(player) { mutableIntStateOf(viewModel.preferredQualityHeight()) }
    val sourceRecoveryAttempted = remember(player) { mutableStateOf(false) }
    val controlsVisible = remember(player) { mutableStateOf(true) }
    val controlsNonce = remember(player) { mutableLongStateOf(0L) }
    val controlsLocked = remember(player) { mutableStateOf(false) }
    val controlsPinned = remember(player) { mutableStateOf(false) }
    val lockedUnlockVisible = remember(player) { mutableStateOf(false) }
    val lockedUnlockNonce = remember(player) { mutableLongStateOf(0L) }
    // Which control gets focus when television controls are revealed; opening settings points it
    // at Settings.
    val revealTarget = remember(player) { mutableStateOf(TvPlayerRevealTarget.Play) }
    val settingsPanel = remember(player) { mutableStateOf<PlayerSettingsPanel?>(null) }
    val episodeSwitcherOpen = remember(player) { mutableStateOf(false) }
    val playbackSpeed = remember(player) { mutableFloatStateOf(1f) }
    val frameMessage = remember(player) { mutableStateOf("") }
    // Filled by the view factory below and read when saving a frame.
    val playerView = remember(player) { mutableStateOf<PlayerView?>(null) }
    // Resume only applies to the episode the saved progress belongs to; a watched one starts over.
    val lastKnownPositionMs = remember(player) {
        // Read once per player; the media effect below replaces it with the live position before
        // each source change.
        mutableLongStateOf(viewModel.progressFor(state.title.slug)?.takeIf { it.episodeId == episode.id && !viewModel.isEpisodeWatched(episode.id) }?.positionMs ?: 0L)
    }

    // Sorted highest first, so the first() fallback below gives the highest playable quality.
    val visibleQualities = remember(episode.qualities) {
        episode.qualities.filter { it.playbackUrl.isNotBlank() }.sortedByDescending { it.height }
    }
    // Example with heights 1080, 720 and 480 and a blank label: a saved height of 900 has no exact
    // match, so the highest below it, 720, is chosen; a saved 360 has nothing below it and falls
    // through to 1080.
    val selectedQuality = resolvePlayerQuality(visibleQualities, selectedQualityLabel.value, selectedQualityHeight.intValue)
        ?: visibleQualities.first()
    // The index is -1 when the current episode is missing from the list, giving no previous or
    // next episode; the first episode has no previous, and getOrNull gives no next for the last.
    val episodeIndex = state.episodes.indexOfFirst { it.id == episode.id }
    val previousEpisode = if (episodeIndex > 0) state.episodes[episodeIndex - 1] else null
    val nextEpisode = if (episodeIndex >= 0) state.episodes.getOrNull(episodeIndex + 1) else null
    val latestOnBack = rememberUpdatedState(onBack)

    // Remembered per activity so the release effect gets a stable callback; with no activity or
    // window it does nothing.
    val onFullscreenChanged: (Boolean) -> Unit = remember(activity) {
        { fullscreen -> activity?.window?.let { setPlayerFullscreen(it, fullscreen) } }
    }
    // Declared before the listener effect, so on leaving the listener is removed before the
    // player is released.
    DisposableEffect(player) {
        // On phones fullscreen is entered as soon as the player starts, and the same callback is
        // handed to the release effect.
        if (isTelevision) {
            TelevisionPlayerDisposableEffect(player, viewModel, state, episode, lastKnownPositionMs)
        } else {
            onFullscreenChanged(true)
            PlayerReleaseEffect(onFullscreenChanged, player, viewModel, state, episode, lastKnownPositionMs)
        }
    }
    // Any key change disposes the previous effect result before the new listener is built, so the
    // listener always sees the current quality, next episode and episode. The phone listener also
    // gets the whole quality list; the television one gets the chosen URL and content type.
    DisposableEffect(player, selectedQuality, visibleQualities, nextEpisode, episode) {
        if (isTelevision) {
            val listener = TelevisionPlaybackListener(
                player = player,
                isPlaying = isPlaying,
                viewModel = viewModel,
                episode = episode,
                nextEpisode = nextEpisode,
                onOpenEpisode = onPlay,
                durationMs = durationMs,
                currentPositionMs = currentPositionMs,
                endedNavigationHandled = endedNavigationHandled,
                playbackIssueMessage = playbackIssueMessage,
                detectedRotationDegrees = detectedRotationDegrees,
                transformNonce = transformNonce,
                selectedQuality = selectedQuality,
                selectedContentType = selectedQuality.contentType,
                selectedPlaybackUrl = selectedQuality.playbackUrl,
                context = context,
                selectedQualityLabel = selectedQualityLabel,
                selectedQualityHeight = selectedQualityHeight,
                sourceRecoveryAttempted = sourceRecoveryAttempted,
                controlsVisible = controlsVisible,
                controlsNonce = controlsNonce,
            )
            player.addListener(listener)
            TelevisionListenerDisposable(player, listener)
        } else {
            val listener = PlayerListener(
                player = player,
                isPlayingState = isPlaying,
                viewModel = viewModel,
                episode = episode,
                nextEpisode = nextEpisode,
                onOpenEpisode = onPlay,
                durationMsState = durationMs,
                isScrubbingState = isScrubbing,
                currentPositionMsState = currentPositionMs,
                endedNavigationHandledState = endedNavigationHandled,
                playbackIssueMessageState = playbackIssueMessage,
                detectedRotationDegreesState = detectedRotationDegrees,
                transformNonceState = transformNonce,
                selectedQuality = selectedQuality,
                visibleQualities = visibleQualities,
                context = context,
                selectedQualityLabelState = selectedQualityLabel,
                selectedQualityHeightState = selectedQualityHeight,
                sourceRecoveryAttemptedState = sourceRecoveryAttempted,
                controlsVisibleState = controlsVisible,
                controlsNonceState = controlsNonce,
            )
            player.addListener(listener)
            PlayerListenerRemoval(player, listener)
        }
    }
    // A quality switch or refreshed sources continue from the position the previous source had.
    DisposableEffect(player, selectedQuality.playbackUrl, episode.streamRefreshedAt) {
        // On the first run the fresh player has no media item, so the saved resume position stays.
        // After that the live position is taken: a switch from 1080p to 720p at 125,000 ms reopens
        // 720p at 125,000 ms.
        if (player.currentMediaItem != null) lastKnownPositionMs.longValue = player.currentPosition
        player.setMediaItem(MediaItem.fromUri(selectedQuality.playbackUrl), lastKnownPositionMs.longValue)
        player.prepare()
        // Every source change starts playing, even if the viewer had paused before it.
        player.playWhenReady = true
        EmptyDisposableEffect()
    }
    // Keyed on the speed value, so each pick in the settings sheet is applied; a new player starts
    // again at 1x.
    DisposableEffect(player, playbackSpeed.floatValue) {
        player.setPlaybackSpeed(playbackSpeed.floatValue)
        EmptyDisposableEffect()
    }
    // Polls every 500 ms for as long as the player is composed.
    LaunchedEffect(player) {
        while (true) {
            // While scrubbing, onScrub owns the displayed position, so the poll must not overwrite
            // the value under the viewer's finger.
            if (!isScrubbing.value) currentPositionMs.longValue = player.currentPosition.coerceAtLeast(0L)
            // Only positive durations are taken; C.TIME_UNSET and 0 keep the last known value.
            player.duration.takeIf { it > 0L }?.let { durationMs.longValue = it }
            delay(500)
        }
    }

    // Window brightness and media volume, changed by vertical drags on a phone.
    val window = activity?.window
    val brightnessLevel = remember(player) {
        // A negative screenBrightness means the window follows the system setting; the level then
        // starts in the middle at 0.5.
        mutableFloatStateOf(window?.attributes?.screenBrightness?.takeIf { it >= 0f } ?: 0.5f)
    }
    if (window != null) {
        DisposableEffect(window) {
            // The brightness the window had before any change is captured here, when the effect
            // starts.
            WindowBrightnessRestorer(window, window.attributes.screenBrightness)
        }
        LaunchedEffect(window) {
            // drop(1) skips the value present at start, so the window keeps following the system
            // brightness until the viewer actually drags.
            snapshotFlow { brightnessLevel.floatValue }.drop(1).collect { level ->
                window.attributes = window.attributes.apply { screenBrightness = level }
            }
        }
    }
    val audioManager = remember(context) { context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager }
    // At least 1, so the division below is never by zero.
    val maxVolume = remember(audioManager) { audioManager?.getStreamMaxVolume(AudioManager.STREAM_MUSIC)?.takeIf { it > 0 } ?: 1 }
    val volumeLevel = remember(player) {
        // Volume as a fraction: step 7 of 15 gives about 0.47.
        mutableFloatStateOf((audioManager?.getStreamVolume(AudioManager.STREAM_MUSIC) ?: 0) / maxVolume.toFloat())
    }
    // Converts back to steps with rounding: 0.5 of 15 is 7.5, which Math.round makes 8. Flag 0
    // means no system volume panel is shown.
    val onVolumeChange = rememberUpdatedState { level: Float ->
        audioManager?.setStreamVolume(AudioManager.STREAM_MUSIC, Math.round(level * maxVolume), 0)
        volumeLevel.floatValue = level
    }

    // The player keeps the phone in landscape while shown, and a locked player also keeps the
    // current orientation; television screens are left alone.
    val manualRotation = ((episode.rotationDegrees + if (episode.rotate90) 90 else 0) % 360 + 360) % 360
    // Total turn used for sprites and orientation: rotationDegrees 270 plus rotate90 gives 0, and
    // a detected 90 then makes 90.
    val spriteRotation = (manualRotation + detectedRotationDegrees.intValue) % 360
    // Portrait when exactly one of taller-than-wide and quarter-turned holds: 1920x1080 turned by
    // 90 is portrait, 1080x1920 turned by 90 is not, and unknown sizes count as landscape.
    val portraitVideo = selectedQuality.width > 0 && selectedQuality.height > 0 &&
        ((selectedQuality.height > selectedQuality.width) != (spriteRotation % 180 != 0))
    DisposableEffect(activity, isTelevision, portraitVideo) {
        if (activity != null && !isTelevision && !portraitVideo) {
            // Sensor landscape still lets the phone flip between the two landscape sides.
            activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            LandscapeOrientationReset(activity)
        } else {
            LandscapeOrientationNoop()
        }
    }
    DisposableEffect(activity, isTelevision, controlsLocked.value) {
        if (activity != null && !isTelevision && controlsLocked.value) {
            // Kept so unlocking can put back whatever orientation was requested before the lock,
            // landscape or not.
            val previousOrientation = activity.requestedOrientation
            activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LOCKED
            OrientationRestore(activity, previousOrientation)
        } else {
            OrientationLockNoop()
        }
    }

    val panelOpen = settingsPanel.value != null || episodeSwitcherOpen.value
    DisposableEffect(panelOpen) {
        // Television only: while a panel is open the controls must stay, so the auto-hide effect
        // below is held off.
        if (panelOpen && isTelevision) controlsPinned.value = true
        ControlsPinnedRestorer(isTelevision) { pinned -> controlsPinned.value = pinned }
    }
    // Restarts on every key change, so each controlsNonce bump from an interaction restarts the
    // 3.5 s (television 5 s) countdown. Paused, pinned or panel-open controls never hide this way.
    LaunchedEffect(controlsVisible.value, controlsNonce.longValue, isPlaying.value, controlsPinned.value, panelOpen) {
        if (controlsVisible.value && isPlaying.value && !controlsPinned.value && !panelOpen) {
            delay(if (isTelevision) 5_000L else 3_500L)
            controlsVisible.value = false
        }
    }
    // Hides the locked-state unlock hint 2.5 s after the last nonce bump, and does nothing while
    // it is not visible.
    LaunchedEffect(lockedUnlockNonce.longValue) {
        if (lockedUnlockVisible.value) {
            delay(2_500L)
            lockedUnlockVisible.value = false
        }
    }
    // Keyed on the text, so a different message restarts the 3 s timer.
    LaunchedEffect(frameMessage.value) {
        if (frameMessage.value.isNotBlank()) {
            delay(3_000L)
            frameMessage.value = ""
        }
    }

    // Television: keys go to the handler first while the controls are hidden, and after the
    // focused control while they are shown; revealing the controls focuses the asked-for one.
    val rootFocusRequester = remember { FocusRequester() }
    // One requester per reveal target, so getValue below finds every entry.
    val revealFocusRequesters = remember { TvPlayerRevealTarget.entries.associateWith { FocusRequester() } }
    val unlockFocusRequester = remember { FocusRequester() }
    // Built once per player; onBack goes through latestOnBack, so a new callback from the caller
    // still takes effect.
    val keyHandler = remember(player) {
        TelevisionKeyHandler(
            onBack = { latestOnBack.value() },
            player = player,
            controlsVisible = controlsVisible,
            controlsLocked = controlsLocked,
            revealTarget = revealTarget,
            controlsNonce = controlsNonce,
            isPlaying = isPlaying,
        )
    }
    LaunchedEffect(controlsVisible.value, controlsNonce.longValue, controlsLocked.value, panelOpen) {
        // While a panel is open it holds focus, and nothing is moved here.
        if (!isTelevision || panelOpen) return@LaunchedEffect
        val requester = when {
            !controlsVisible.value -> rootFocusRequester
            controlsLocked.value -> unlockFocusRequester
            else -> revealFocusRequesters.getValue(revealTarget.value)
        }
        // runCatching absorbs the exception requestFocus throws when its requester is not yet
        // attached to a composed node.
        runCatching { requester.requestFocus() }
    }

    // Phone gestures on the video surface.
    val skipOverlayDirection = remember(player) { mutableIntStateOf(0) }
    val skipOverlaySeconds = remember(player) { mutableIntStateOf(0) }
    val skipOverlayNonce = remember(player) { mutableIntStateOf(0) }
    // Each tap bumps the nonce, so the 700 ms count starts from the last tap, and setting the
    // direction to 0 makes the next tap start again at 10 s. The nonce starts at 0, so nothing
    // runs before the first tap.
    LaunchedEffect(skipOverlayNonce.intValue) {
        if (skipOverlayNonce.intValue > 0) {
            delay(700L)
            skipOverlayDirection.intValue = 0
        }
    }
    val playerZoomScale = remember(player) { mutableFloatStateOf(1f) }
    val playerZoomGestureActive = remember(player) { mutableStateOf(false) }
    val adjustmentOverlayTarget = remember(player) { mutableStateOf<PlayerAdjustmentTarget?>(null) }
    val adjustmentOverlayValue = remember(player) { mutableFloatStateOf(0f) }
    val adjustmentOverlayVisible = remember(player) { mutableStateOf(false) }
    val adjustmentOverlayNonce = remember(player) { mutableIntStateOf(0) }
    val lastAdjustmentHapticMarker = remember(player) { mutableStateOf<Int?>(null) }
    // Restarts on each adjustment, so the overlay hides 900 ms after the last change; the first
    // run only sets it to false again.
    LaunchedEffect(adjustmentOverlayNonce.intValue) {
        delay(900L)
        adjustmentOverlayVisible.value = false
    }
    // The gesture handler is remembered once per player, so it reads the levels through these
    // holders instead of values captured when it was created.
    val latestBrightnessLevel = rememberUpdatedState(brightnessLevel.floatValue)
    val latestVolumeLevel = rememberUpdatedState(volumeLevel.floatValue)
    val hapticFeedback = LocalHapticFeedback.current
    // A single tap toggles the controls and bumps the nonce, which also restarts the auto-hide
    // countdown.
    val surfaceGestureHandler = remember(player) {
        SurfaceGestureHandler(
            onSeekBackward = { player.seekPlayer(-10_000L) },
            onSeekForward = { player.seekPlayer(10_000L) },
            isTelevision = isTelevision,
            skipOverlayDirection = skipOverlayDirection,
            skipOverlaySeconds = skipOverlaySeconds,
            skipOverlayNonce = skipOverlayNonce,
            onSurfaceTap = {
                controlsVisible.value = !controlsVisible.value
                controlsNonce.longValue += 1L
            },
        )
    }
    val lockedControlsTapHandler = remember(player) { LockedControlsTapHandler(lockedUnlockVisible, lockedUnlockNonce) }
    val adjustmentGestureHandler = remember(player) {
        AdjustmentGestureHandler(
            playerZoomGestureActive = playerZoomGestureActive,
            latestBrightnessLevel = latestBrightnessLevel,
            latestVolumeLevel = latestVolumeLevel,
            lastAdjustmentHapticMarker = lastAdjustmentHapticMarker,
            adjustmentOverlayTarget = adjustmentOverlayTarget,
            adjustmentOverlayValue = adjustmentOverlayValue,
            adjustmentOverlayVisible = adjustmentOverlayVisible,
            adjustmentOverlayNonce = adjustmentOverlayNonce,
            brightnessLevel = brightnessLevel,
            latestOnVolumeChange = onVolumeChange,
            hapticFeedback = hapticFeedback,
        )
    }

    val onSaveFrame: () -> Unit = {
        if (!viewModel.viewerSession.authenticated) {
            frameMessage.value = context.getString(R.string.player_save_frame_auth_required)
        } else {
            // An empty frame string is sent when the view or its bitmap is missing; the position
            // goes in seconds, so 125,300 ms becomes 125.3.
            viewModel.saveEpisodeScreenshot(
                episodeId = episode.id,
                imageData = playerView.value?.captureFrameData().orEmpty(),
                capturedSeconds = player.currentPosition / 1_000.0,
                qualityHeight = selectedQuality.height,
                onSuccess = { message -> frameMessage.value = message },
                onError = { message -> frameMessage.value = message },
            )
        }
    }

    // While the controls are hidden, the preview handler sees keys before any child and may
    // consume them. Once the controls are shown, focused controls get keys first, and onKeyEvent
    // only receives what they leave.
    val rootModifier = if (isTelevision) {
        Modifier
            .onPreviewKeyEvent { event -> !controlsVisible.value && keyHandler(event) }
            .onKeyEvent(keyHandler)
            .focusRequester(rootFocusRequester)
            .focusable()
    } else {
        Modifier
    }
    BoxWithConstraints(modifier = Modifier.fillMaxSize().background(Color.Black).then(rootModifier)) {
        // Dividing two Dp values gives a plain ratio; an unmeasured height falls back to 16:9.
        val containerAspect = if (maxHeight > 0.dp) maxWidth / maxHeight else 16f / 9f
        // Zooming goes up to filling the screen with the video, at most three times.
        val videoAspect = if (selectedQuality.width > 0 && selectedQuality.height > 0) {
            selectedQuality.width.toFloat() / selectedQuality.height
        } else {
            16f / 9f
        }
        // Example: a 20:9 screen (2.22) and 16:9 video (1.78) allow 1.25x; a 9:16 portrait video
        // on that screen would need 3.95x and is capped at 3.
        val playerZoomMaxScale = maxOf(containerAspect / videoAspect, videoAspect / containerAspect).coerceIn(1f, 3f)
        LaunchedEffect(playerZoomMaxScale) {
            clampPlayerZoom(playerZoomMaxScale, playerZoomScale)
        }
        // The factory runs once and publishes the view for frame capture; update rebinds the
        // player on recomposition, and onRelease detaches it so the view no longer holds the
        // player.
        AndroidView(
            factory = { viewContext ->
                LayoutInflater.from(viewContext).inflate(R.layout.player_view_texture, null, false)
                    .findViewById<PlayerView>(R.id.player_view)
                    .apply {
                        this.player = player
                        keepScreenOn = true
                        playerView.value = this
                    }
            },
            modifier = Modifier.fillMaxSize().graphicsLayer {
                // A negative factor mirrors or flips the whole video while keeping the zoom, and
                // only the manual rotation is applied here.
                scaleX = playerZoomScale.floatValue * if (episode.isMirrored) -1f else 1f
                scaleY = playerZoomScale.floatValue * if (episode.isUpsideDown) -1f else 1f
                rotationZ = manualRotation.toFloat()
            },
            update = { view -> view.player = player },
            onRelease = { view -> view.player = null },
        )
        if (!isTelevision) {
            // A new limit builds a new handler, and since the pointerInput below is keyed on the
            // same limit, its gesture coroutine restarts with it.
            val zoomGestureHandler = remember(playerZoomMaxScale) {
                PlayerZoomGestureHandler(playerZoomMaxScale, playerZoomScale, playerZoomGestureActive)
            }
            // While locked only taps reach the surface, so zoom, brightness, volume and seek
            // gestures are all off.
            val gestures = if (controlsLocked.value) {
                Modifier.pointerInput(true, lockedControlsTapHandler)
            } else {
                Modifier
                    .pointerInput(playerZoomMaxScale, zoomGestureHandler)
                    .pointerInput(false, adjustmentGestureHandler)
                    .pointerInput(Unit, surfaceGestureHandler)
            }
            // Drawn above the video and below the overlays and controls, which are composed later
            // in the same box.
            Box(Modifier.fillMaxSize().then(gestures), content = boxScopeEmptyContent)
        }
        PlayerOverlays(
            skipOverlayDirection = skipOverlayDirection.intValue,
            skipOverlaySeconds = skipOverlaySeconds.intValue,
            adjustmentTarget = adjustmentOverlayTarget.value.takeIf { adjustmentOverlayVisible.value },
            adjustmentValue = adjustmentOverlayValue.floatValue,
        )
        // Every interaction bumps controlsNonce to restart the auto-hide countdown. Scrubbing
        // moves only the displayed position and seeks once on release, and isPlaying is set
        // straight from togglePlayback's result.
        PlayerControls(
            state = state,
            isTelevision = isTelevision,
            controlsVisible = controlsVisible.value,
            controlsLocked = controlsLocked.value,
            lockedUnlockVisible = lockedUnlockVisible.value,
            isPlaying = isPlaying.value,
            positionMs = currentPositionMs.longValue,
            durationMs = durationMs.longValue,
            isScrubbing = isScrubbing.value,
            selectedQuality = selectedQuality,
            spriteRotation = spriteRotation,
            previousEpisode = previousEpisode,
            nextEpisode = nextEpisode,
            playbackIssueMessage = playbackIssueMessage.value,
            frameMessage = frameMessage.value,
            signedIn = viewModel.viewerSession.authenticated,
            compact = !isTelevision && maxWidth < 600.dp,
            revealFocusRequesters = revealFocusRequesters,
            unlockFocusRequester = unlockFocusRequester,
            onClose = { onTitleClick(state.title.slug) },
            onTogglePlayback = {
                isPlaying.value = player.togglePlayback()
                controlsNonce.longValue += 1L
            },
            onSeekBy = { deltaMs ->
                player.seekPlayer(deltaMs)
                controlsNonce.longValue += 1L
            },
            onSeekTo = { positionMs -> player.seekTo(positionMs) },
            onScrub = { positionMs ->
                isScrubbing.value = true
                currentPositionMs.longValue = positionMs
                controlsNonce.longValue += 1L
            },
            onScrubFinished = {
                player.seekTo(currentPositionMs.longValue)
                isScrubbing.value = false
            },
            onLockChange = { locked ->
                controlsLocked.value = locked
                lockedUnlockVisible.value = false
                controlsVisible.value = !locked
                controlsNonce.longValue += 1L
            },
            onOpenEpisode = onPlay,
            onOpenEpisodeSwitcher = { episodeSwitcherOpen.value = true },
            onOpenSettings = {
                revealTarget.value = TvPlayerRevealTarget.Settings
                settingsPanel.value = PlayerSettingsPanel.Root
            },
            onSaveFrame = onSaveFrame,
        )
        // Read into a local so the null check holds for the call below.
        val panel = settingsPanel.value
        if (panel != null) {
            // Picking a quality changes label and height, which changes selectedQuality and its
            // URL, so the media effect reloads it from the current position.
            PlayerSettingsSheet(
                panel = panel,
                qualities = visibleQualities,
                selectedQuality = selectedQuality,
                speed = playbackSpeed.floatValue,
                onPanelChange = { settingsPanel.value = it },
                onQualitySelected = { quality ->
                    selectedQualityLabel.value = quality.quality
                    selectedQualityHeight.intValue = quality.height
                    viewModel.savePreferredQuality(quality.quality, quality.height)
                    settingsPanel.value = null
                },
                onSpeedSelected = { speed ->
                    playbackSpeed.floatValue = speed
                    settingsPanel.value = null
                },
            )
        }
        if (episodeSwitcherOpen.value) {
            // The switcher closes before onPlay opens the other episode.
            PlayerEpisodeSwitcher(
                episodes = state.episodes,
                currentEpisodeId = episode.id,
                isTelevision = isTelevision,
                onOpenEpisode = { id ->
                    episodeSwitcherOpen.value = false
                    onPlay(id)
                },
                onDismiss = { episodeSwitcherOpen.value = false },
            )
        }
    }
}

/**
 * Unwraps ContextWrapper layers until an activity appears, and gives null once a context is
 * neither.
 */
private tailrec fun Context.findComponentActivity(): ComponentActivity? = when (this) {
    is ComponentActivity -> this
    is ContextWrapper -> baseContext.findComponentActivity()
    else -> null
}

/**
 * Hidden system bars come back briefly on a swipe from the edge; leaving fullscreen shows them for
 * good.
 */
private fun setPlayerFullscreen(window: Window, fullscreen: Boolean) {
    val controller = WindowCompat.getInsetsController(window, window.decorView)
    if (fullscreen) {
        controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        controller.hide(WindowInsetsCompat.Type.systemBars())
    } else {
        controller.show(WindowInsetsCompat.Type.systemBars())
    }
}

/**
 * The current frame of the texture as a JPEG data URL; empty when the texture has no frame, which
 * asks the server to take the frame itself.
 */
private fun PlayerView.captureFrameData(): String {
    // Only a TextureView can hand out its current frame as a bitmap; any other surface gives an
    // empty string.
    val bitmap = (videoSurfaceView as? TextureView)?.bitmap ?: return ""
    val bytes = ByteArrayOutputStream().use { out ->
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)
        out.toByteArray()
    }
    // TextureView.getBitmap returns a new bitmap, so it is recycled once compressed.
    bitmap.recycle()
    // NO_WRAP keeps the Base64 text on one line, as a data URL needs.
    return "data:image/jpeg;base64," + Base64.encodeToString(bytes, Base64.NO_WRAP)
}
