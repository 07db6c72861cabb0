package com.example.hanakori

import android.widget.ImageView
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.VolumeUp
import androidx.compose.material.icons.rounded.BrightnessMedium
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.FastForward
import androidx.compose.material.icons.rounded.FastRewind
import androidx.compose.material.icons.rounded.Forward10
import androidx.compose.material.icons.rounded.HighQuality
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.LockOpen
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PhotoCamera
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Replay10
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material.icons.rounded.Speed
import androidx.compose.material.icons.rounded.VideoLibrary
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.BiasAlignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import coil.imageLoader
import coil.request.ImageRequest
import com.example.hanakori.data.EpisodeDetailResponse
import com.example.hanakori.data.EpisodeQuality
import com.example.hanakori.data.EpisodeSummary
import com.example.hanakori.data.TimelinePreview
import com.example.hanakori.ui.theme.ColorTokens
import java.util.Locale

internal val PLAYER_SPEEDS = listOf(0.5f, 0.75f, 1f, 1.25f, 1.5f, 2f)

internal fun playbackSpeedLabel(speed: Float): String =
    if (speed % 1f == 0f) "${speed.toInt()}×" else "$speed×"

internal fun formatPlayerTime(positionMs: Long): String {
    val totalSeconds = positionMs.coerceAtLeast(0L) / 1_000L
    val hours = totalSeconds / 3_600L
    val minutes = totalSeconds % 3_600L / 60L
    val seconds = totalSeconds % 60L
    return if (hours > 0L) {
        String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds)
    } else {
        String.format(Locale.US, "%d:%02d", minutes, seconds)
    }
}

/**
 * The sprite cell for a position: frames spread evenly over the preview's duration (or the
 * player's when the preview has none), countPerImage frames a page, pages numbered from 1 in
 * the url_template's {page}.
 */
internal fun timelinePreviewFrameSpec(preview: TimelinePreview?, positionMs: Long, durationMs: Long): TimelinePreviewFrameSpec? {
    if (preview == null || preview.urlTemplate.isBlank() || preview.countTotal <= 0 || preview.countPerRow <= 0) return null
    val perImage = preview.countPerImage.takeIf { it > 0 } ?: preview.countTotal
    val totalMs = if (preview.durationSeconds > 0.0) preview.durationSeconds * 1_000.0 else durationMs.toDouble()
    if (totalMs <= 0.0) return null
    val index = (positionMs / totalMs * preview.countTotal).toInt().coerceIn(0, preview.countTotal - 1)
    val indexOnPage = index % perImage
    return TimelinePreviewFrameSpec(
        imageUrl = preview.urlTemplate.replace("{page}", (index / perImage + 1).toString()),
        columnIndex = indexOnPage % preview.countPerRow,
        rowIndex = indexOnPage / preview.countPerRow,
        columns = preview.countPerRow,
        rows = (perImage + preview.countPerRow - 1) / preview.countPerRow,
        aspectRatio = if (preview.frameWidth > 0f && preview.frameHeight > 0f) preview.frameWidth / preview.frameHeight else 16f / 9f,
    )
}

/**
 * One sprite frame in an ImageView whose tag is the wanted spec: a new sheet is loaded through
 * coil, a frame of the sheet already shown only moves the matrix.
 */
@Composable
internal fun TimelinePreviewFrame(
    spec: TimelinePreviewFrameSpec,
    rotationDegrees: Int,
    mirrored: Boolean,
    upsideDown: Boolean,
    modifier: Modifier = Modifier,
) {
    val imageLoader = LocalContext.current.imageLoader
    AndroidView(
        factory = { context -> ImageView(context).apply { scaleType = ImageView.ScaleType.MATRIX } },
        modifier = modifier
            .width(160.dp)
            .aspectRatio(spec.aspectRatio)
            .clip(RoundedCornerShape(10.dp))
            .background(Color.Black),
        update = { view ->
            val previous = view.tag as? TimelinePreviewFrameSpec
            view.tag = spec
            if (previous?.imageUrl == spec.imageUrl) {
                view.post(SpriteMatrixRunnable(view, spec, rotationDegrees, mirrored, upsideDown))
            } else {
                val target = SpriteFrameTarget(view, spec, view, spec, rotationDegrees, mirrored, upsideDown)
                imageLoader.enqueue(ImageRequest.Builder(view.context).data(spec.imageUrl).target(target).build())
            }
        },
    )
}

@Composable
internal fun BoxScope.PlayerOverlays(
    skipOverlayDirection: Int,
    skipOverlaySeconds: Int,
    adjustmentTarget: PlayerAdjustmentTarget?,
    adjustmentValue: Float,
) {
    if (skipOverlayDirection != 0) {
        Surface(
            modifier = Modifier
                .align(if (skipOverlayDirection < 0) Alignment.CenterStart else Alignment.CenterEnd)
                .padding(horizontal = 48.dp),
            shape = CircleShape,
            color = Color.Black.copy(alpha = 0.5f),
            contentColor = Color.White,
        ) {
            Row(Modifier.padding(horizontal = 18.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                Icon(if (skipOverlayDirection < 0) Icons.Rounded.FastRewind else Icons.Rounded.FastForward, contentDescription = null)
                Text(if (skipOverlayDirection < 0) "−$skipOverlaySeconds" else "+$skipOverlaySeconds", fontWeight = FontWeight.SemiBold)
            }
        }
    }
    if (adjustmentTarget != null) {
        Surface(
            modifier = Modifier.align(Alignment.TopCenter).padding(top = 56.dp),
            shape = RoundedCornerShape(18.dp),
            color = Color.Black.copy(alpha = 0.6f),
            contentColor = Color.White,
        ) {
            Row(
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    imageVector = when (adjustmentTarget) {
                        PlayerAdjustmentTarget.Brightness -> Icons.Rounded.BrightnessMedium
                        PlayerAdjustmentTarget.Volume -> Icons.AutoMirrored.Rounded.VolumeUp
                    },
                    contentDescription = null,
                )
                LinearProgressIndicator(progress = { adjustmentValue }, modifier = Modifier.width(120.dp), color = ColorTokens.accent)
            }
        }
    }
}

@Composable
internal fun BoxScope.PlayerControls(
    state: EpisodeDetailResponse,
    isTelevision: Boolean,
    controlsVisible: Boolean,
    controlsLocked: Boolean,
    lockedUnlockVisible: Boolean,
    isPlaying: Boolean,
    positionMs: Long,
    durationMs: Long,
    isScrubbing: Boolean,
    selectedQuality: EpisodeQuality,
    spriteRotation: Int,
    previousEpisode: EpisodeSummary?,
    nextEpisode: EpisodeSummary?,
    playbackIssueMessage: String,
    frameMessage: String,
    signedIn: Boolean,
    compact: Boolean,
    revealFocusRequesters: Map<TvPlayerRevealTarget, FocusRequester>,
    unlockFocusRequester: FocusRequester,
    onClose: () -> Unit,
    onTogglePlayback: () -> Unit,
    onSeekBy: (Long) -> Unit,
    onSeekTo: (Long) -> Unit,
    onScrub: (Long) -> Unit,
    onScrubFinished: () -> Unit,
    onLockChange: (Boolean) -> Unit,
    onOpenEpisode: (Int) -> Unit,
    onOpenEpisodeSwitcher: () -> Unit,
    onOpenSettings: () -> Unit,
    onSaveFrame: () -> Unit,
) {
    val episode = state.episode
    val positionSeconds = positionMs / 1_000.0
    val introStart = episode.introSkipStartSeconds
    val introEnd = episode.introSkipEndSeconds
    val showSkipIntro = !controlsLocked && introStart != null && introEnd != null &&
        positionSeconds >= introStart && positionSeconds < introEnd
    val nextStart = episode.nextEpisodeStartSeconds
    val nextEnd = episode.nextEpisodeEndSeconds
    val showNextEpisode = !controlsLocked && nextEpisode != null && nextStart != null &&
        positionSeconds >= nextStart && (nextEnd == null || positionSeconds <= nextEnd)
    val whiteText = ButtonDefaults.textButtonColors(contentColor = Color.White)

    AnimatedVisibility(
        visible = controlsVisible && !controlsLocked,
        enter = fadeIn(),
        exit = fadeOut(),
        modifier = Modifier.fillMaxSize(),
    ) {
        Box(
            Modifier
                .fillMaxSize()
                .background(
                    Brush.verticalGradient(
                        listOf(Color.Black.copy(alpha = 0.7f), Color.Transparent, Color.Black.copy(alpha = 0.85f))
                    )
                )
        ) {
            Row(
                modifier = Modifier.align(Alignment.TopStart).fillMaxWidth().safeDrawingPadding().padding(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconButton(
                    onClick = onClose,
                    modifier = Modifier
                        .focusRequester(revealFocusRequesters.getValue(TvPlayerRevealTarget.Back))
                        .tvFocusHighlight(CircleShape),
                    content = backIconWhite,
                )
                Column(Modifier.weight(1f).clickable(onClick = onClose).padding(horizontal = 8.dp)) {
                    Text(
                        text = state.title.name,
                        color = Color.White,
                        style = MaterialTheme.typography.titleMedium,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Text(
                        text = listOf(stringResource(R.string.ui_episode_number, episode.episodeNumber), episode.dubbingName)
                            .filter { it.isNotBlank() }
                            .joinToString(" · "),
                        color = Color.White.copy(alpha = 0.75f),
                        style = MaterialTheme.typography.bodySmall,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                IconButton(
                    onClick = onOpenSettings,
                    modifier = Modifier
                        .focusRequester(revealFocusRequesters.getValue(TvPlayerRevealTarget.Settings))
                        .tvFocusHighlight(CircleShape),
                ) {
                    Icon(Icons.Rounded.Settings, contentDescription = stringResource(R.string.player_quality), tint = Color.White)
                }
            }
            Row(
                modifier = Modifier.align(Alignment.Center),
                horizontalArrangement = Arrangement.spacedBy(28.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconButton(onClick = { onSeekBy(-10_000L) }, modifier = Modifier.size(56.dp).tvFocusHighlight(CircleShape)) {
                    Icon(Icons.Rounded.Replay10, contentDescription = null, tint = Color.White, modifier = Modifier.size(36.dp))
                }
                IconButton(
                    onClick = onTogglePlayback,
                    modifier = Modifier
                        .size(72.dp)
                        .focusRequester(revealFocusRequesters.getValue(TvPlayerRevealTarget.Play))
                        .background(Color.Black.copy(alpha = 0.35f), CircleShape)
                        .tvFocusHighlight(CircleShape),
                ) {
                    Icon(
                        imageVector = if (isPlaying) Icons.Rounded.Pause else Icons.Rounded.PlayArrow,
                        contentDescription = null,
                        tint = Color.White,
                        modifier = Modifier.size(48.dp),
                    )
                }
                IconButton(onClick = { onSeekBy(10_000L) }, modifier = Modifier.size(56.dp).tvFocusHighlight(CircleShape)) {
                    Icon(Icons.Rounded.Forward10, contentDescription = null, tint = Color.White, modifier = Modifier.size(36.dp))
                }
            }
            Column(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .safeDrawingPadding()
                    .padding(horizontal = 12.dp, vertical = 8.dp),
            ) {
                val spec = if (isScrubbing) timelinePreviewFrameSpec(selectedQuality.timelinePreview, positionMs, durationMs) else null
                if (spec != null) {
                    val fraction = if (durationMs > 0L) (positionMs.toFloat() / durationMs).coerceIn(0f, 1f) else 0f
                    Box(Modifier.fillMaxWidth()) {
                        TimelinePreviewFrame(
                            spec = spec,
                            rotationDegrees = spriteRotation,
                            mirrored = episode.isMirrored,
                            upsideDown = episode.isUpsideDown,
                            modifier = Modifier.align(BiasAlignment(horizontalBias = fraction * 2f - 1f, verticalBias = 0f)),
                        )
                    }
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = stringResource(R.string.player_position, formatPlayerTime(positionMs), formatPlayerTime(durationMs)),
                        color = Color.White,
                        style = MaterialTheme.typography.labelMedium,
                    )
                    Spacer(Modifier.weight(1f))
                    Text(qualityDisplayLabel(selectedQuality), color = ColorTokens.accent, style = MaterialTheme.typography.labelMedium)
                }
                Slider(
                    value = (positionMs.coerceIn(0L, durationMs.coerceAtLeast(0L)) / 1_000f),
                    onValueChange = { seconds -> onScrub((seconds * 1_000f).toLong()) },
                    onValueChangeFinished = onScrubFinished,
                    valueRange = 0f..(durationMs / 1_000f).coerceAtLeast(1f),
                    enabled = durationMs > 0L,
                    modifier = Modifier
                        .fillMaxWidth()
                        .focusRequester(revealFocusRequesters.getValue(TvPlayerRevealTarget.Progress)),
                )
                Row(
                    modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    IconButton(onClick = { onLockChange(true) }, modifier = Modifier.tvFocusHighlight(CircleShape)) {
                        Icon(Icons.Rounded.Lock, contentDescription = null, tint = Color.White)
                    }
                    if (previousEpisode != null) {
                        if (compact) {
                            TextButton(onClick = { onOpenEpisode(previousEpisode.id) }, colors = whiteText, content = previousEpisodeShortText)
                        } else {
                            TextButton(onClick = { onOpenEpisode(previousEpisode.id) }, colors = whiteText) {
                                Text(stringResource(R.string.player_previous_episode))
                            }
                        }
                    }
                    if (nextEpisode != null) {
                        TextButton(
                            onClick = { onOpenEpisode(nextEpisode.id) },
                            colors = whiteText,
                            content = if (compact) nextEpisodeShortText else nextEpisodeText,
                        )
                    }
                    if (state.episodes.size > 1) {
                        TextButton(onClick = onOpenEpisodeSwitcher, colors = whiteText) {
                            Icon(Icons.Rounded.VideoLibrary, contentDescription = null, modifier = Modifier.padding(end = 6.dp))
                            Text(stringResource(R.string.player_episode_switcher_title))
                        }
                    }
                    TextButton(onClick = onSaveFrame, colors = whiteText) {
                        Icon(Icons.Rounded.PhotoCamera, contentDescription = null, modifier = Modifier.padding(end = 6.dp))
                        Text(
                            stringResource(
                                when {
                                    !signedIn -> R.string.player_save_frame_auth_required_short
                                    compact -> R.string.player_save_frame_short
                                    else -> R.string.player_save_frame
                                }
                            )
                        )
                    }
                }
            }
        }
    }

    if (controlsLocked && (lockedUnlockVisible || controlsVisible)) {
        IconButton(
            onClick = { onLockChange(false) },
            modifier = Modifier
                .align(Alignment.Center)
                .size(64.dp)
                .focusRequester(unlockFocusRequester)
                .background(Color.Black.copy(alpha = 0.5f), CircleShape)
                .tvFocusHighlight(CircleShape),
        ) {
            Icon(Icons.Rounded.LockOpen, contentDescription = null, tint = Color.White, modifier = Modifier.size(32.dp))
        }
    }
    Column(
        modifier = Modifier
            .align(Alignment.BottomEnd)
            .safeDrawingPadding()
            .padding(end = 16.dp, bottom = if (controlsVisible && !controlsLocked) 132.dp else 24.dp),
        horizontalAlignment = Alignment.End,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        if (showSkipIntro && introEnd != null) {
            Button(onClick = { onSeekTo((introEnd * 1_000).toLong()) }, content = skipIntroText)
        }
        if (showNextEpisode && nextEpisode != null) {
            Button(onClick = { onOpenEpisode(nextEpisode.id) }, content = nextEpisodeText)
        }
    }
    val message = playbackIssueMessage.ifBlank { frameMessage }
    if (message.isNotBlank()) {
        Surface(
            modifier = Modifier.align(Alignment.TopCenter).safeDrawingPadding().padding(top = 64.dp, start = 24.dp, end = 24.dp),
            shape = RoundedCornerShape(16.dp),
            color = Color.Black.copy(alpha = 0.75f),
            contentColor = if (playbackIssueMessage.isNotBlank()) ColorTokens.error else Color.White,
        ) {
            Text(message, modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp), style = MaterialTheme.typography.bodyMedium)
        }
    }
}

/**
 * A sheet above a dismissing scrim; back (a key on television, the back gesture on a phone)
 * closes it before it reaches the player.
 */
@Composable
private fun BoxScope.PlayerSheet(
    onDismiss: () -> Unit,
    alignment: Alignment,
    content: @Composable () -> Unit,
) {
    BackHandler(onBack = onDismiss)
    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.45f))
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = onDismiss),
        content = boxScopeEmptyContent,
    )
    Box(
        Modifier
            .align(alignment)
            .safeDrawingPadding()
            .padding(16.dp)
            .onPreviewKeyEvent { event ->
                if (event.key == Key.Back && event.type == KeyEventType.KeyDown) {
                    onDismiss()
                    true
                } else {
                    false
                }
            }
    ) {
        content()
    }
}

@Composable
internal fun BoxScope.PlayerSettingsSheet(
    panel: PlayerSettingsPanel,
    qualities: List<EpisodeQuality>,
    selectedQuality: EpisodeQuality,
    speed: Float,
    onPanelChange: (PlayerSettingsPanel?) -> Unit,
    onQualitySelected: (EpisodeQuality) -> Unit,
    onSpeedSelected: (Float) -> Unit,
) {
    val firstRowFocusRequester = remember(panel) { FocusRequester() }
    LaunchedEffect(panel) {
        runCatching { firstRowFocusRequester.requestFocus() }
    }
    PlayerSheet(onDismiss = { onPanelChange(null) }, alignment = Alignment.BottomEnd) {
        Box(Modifier.widthIn(max = 360.dp)) {
            SettingsPanelSurface {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    when (panel) {
                        PlayerSettingsPanel.Root -> {
                            PlayerSettingsRow(
                                icon = Icons.Rounded.HighQuality,
                                title = stringResource(R.string.player_quality),
                                value = qualityDisplayLabel(selectedQuality),
                                modifier = Modifier.focusRequester(firstRowFocusRequester),
                                onClick = { onPanelChange(PlayerSettingsPanel.Quality) },
                            )
                            PlayerSettingsRow(
                                icon = Icons.Rounded.Speed,
                                title = "Скорость",
                                value = playbackSpeedLabel(speed),
                                onClick = { onPanelChange(PlayerSettingsPanel.Speed) },
                            )
                        }

                        PlayerSettingsPanel.Quality -> {
                            Text(stringResource(R.string.player_quality), style = MaterialTheme.typography.titleMedium)
                            qualities.forEachIndexed { index, quality ->
                                PlayerSettingsRow(
                                    icon = if (quality == selectedQuality) Icons.Rounded.Check else null,
                                    title = qualityDisplayLabel(quality),
                                    value = "",
                                    modifier = if (index == 0) Modifier.focusRequester(firstRowFocusRequester) else Modifier,
                                    onClick = { onQualitySelected(quality) },
                                )
                            }
                        }

                        PlayerSettingsPanel.Speed -> {
                            Icon(Icons.Rounded.Speed, contentDescription = null, tint = ColorTokens.accent)
                            PLAYER_SPEEDS.forEachIndexed { index, option ->
                                PlayerSettingsRow(
                                    icon = if (option == speed) Icons.Rounded.Check else null,
                                    title = playbackSpeedLabel(option),
                                    value = "",
                                    modifier = if (index == 0) Modifier.focusRequester(firstRowFocusRequester) else Modifier,
                                    onClick = { onSpeedSelected(option) },
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun PlayerSettingsRow(
    icon: ImageVector?,
    title: String,
    value: String,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    Surface(
        onClick = onClick,
        modifier = modifier.fillMaxWidth().tvFocusHighlight(RoundedCornerShape(14.dp)),
        shape = RoundedCornerShape(14.dp),
        color = Color.Transparent,
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(Modifier.size(24.dp)) {
                if (icon != null) Icon(icon, contentDescription = null, tint = ColorTokens.accent)
            }
            Text(title, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
            if (value.isNotBlank()) {
                Text(value, color = ColorTokens.textSecondary, style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
}

@Composable
internal fun BoxScope.PlayerEpisodeSwitcher(
    episodes: List<EpisodeSummary>,
    currentEpisodeId: Int,
    isTelevision: Boolean,
    onOpenEpisode: (Int) -> Unit,
    onDismiss: () -> Unit,
) {
    val listState = rememberLazyListState()
    val episodeFocusRequesters = remember(episodes) { episodes.associate { it.id to FocusRequester() } }
    LaunchedEffect(episodes, currentEpisodeId) {
        scrollToSelectedEpisode(episodes, listState, 0, isTelevision, episodeFocusRequesters, currentEpisodeId)
    }
    PlayerSheet(onDismiss = onDismiss, alignment = Alignment.BottomCenter) {
        SettingsPanelSurface {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(stringResource(R.string.player_episode_switcher_title), style = MaterialTheme.typography.titleMedium)
                val episodeItem = PlayerEpisodeItem(episodes, currentEpisodeId, onOpenEpisode)
                LazyRow(state = listState, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    items(count = episodes.size, key = { index -> episodes[index].id }) { index ->
                        Box(Modifier.focusRequester(episodeFocusRequesters.getValue(episodes[index].id))) {
                            with(episodeItem) { Item(index) }
                        }
                    }
                }
            }
        }
    }
}
