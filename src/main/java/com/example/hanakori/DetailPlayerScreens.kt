/*
 * Draws the selectable chips and episode cards of the title and playback screens. Each one is a
 * clickable Surface whose fill, border and icon tint switch to the accent color when it is
 * selected or current. The cards hold no data of their own: the caller passes the current, watched
 * and selected flags and receives every click through callbacks. The only local state is the open
 * flag of the episode card's overflow menu. episodeDisplayName is shared by both episode cards, so
 * an unnamed episode reads the same in the list and in the jump strip.
 */
package com.example.hanakori

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.hanakori.data.EpisodeSummary
import com.example.hanakori.ui.theme.ColorTokens

/**
 * Selected gives an accent fill at 18% alpha with a solid accent border and an accent icon.
 * Unselected gives the plain surface, a faint 20% card border and a secondary icon tint.
 */
@Composable
fun TitleOptionChip(
    title: String,
    subtitle: String,
    selected: Boolean,
    onClick: () -> Unit,
    icon: ImageVector,
) {
    Surface(
        onClick = onClick,
        modifier = Modifier.tvFocusHighlight(RoundedCornerShape(18.dp)),
        shape = RoundedCornerShape(18.dp),
        color = if (selected) ColorTokens.accent.copy(alpha = 0.18f) else ColorTokens.surface,
        border = BorderStroke(1.dp, if (selected) ColorTokens.accent else ColorTokens.cardBorder.copy(alpha = 0.2f)),
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(icon, contentDescription = null, tint = if (selected) ColorTokens.accent else ColorTokens.textSecondary)
            Column {
                Text(title, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
                // A blank subtitle leaves a single title line.
                if (subtitle.isNotBlank()) {
                    Text(subtitle, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
        }
    }
}

/**
 * A blank or whitespace-only name falls back to a fixed Russian literal, not a string resource.
 * For example, an empty name with episodeNumber 5 gives "Серия 5".
 */
internal fun episodeDisplayName(episode: EpisodeSummary): String =
    episode.name.ifBlank { "Серия ${episode.episodeNumber}" }

/**
 * Shows the number, the name and an optional meta line, and highlights the card when it is
 * current. A tap on the card calls onClick, and the overflow menu's single entry calls
 * onToggleWatched.
 */
@Composable
fun PlaybackEpisodeCard(
    episode: EpisodeSummary,
    sourceName: String,
    isCurrent: Boolean,
    isWatched: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
    onToggleWatched: () -> Unit,
) {
    // Local to each card, so opening one card's menu leaves the others closed.
    var menuOpen by remember { mutableStateOf(false) }
    // The selected-surface overload passes isCurrent on as the surface's selected state. The
    // accent fill is 16% alpha when current.
    Surface(
        selected = isCurrent,
        onClick = onClick,
        modifier = modifier.fillMaxWidth().tvFocusHighlight(RoundedCornerShape(20.dp), 1.02f),
        shape = RoundedCornerShape(20.dp),
        color = if (isCurrent) ColorTokens.accent.copy(alpha = 0.16f) else ColorTokens.surface,
        border = BorderStroke(1.dp, if (isCurrent) ColorTokens.accent else ColorTokens.cardBorder.copy(alpha = 0.16f)),
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A check icon for watched and a play icon otherwise. Only the watched icon has a
            // content description, because the play icon only decorates the card.
            Icon(
                imageVector = if (isWatched) Icons.Rounded.CheckCircle else Icons.Rounded.PlayArrow,
                contentDescription = if (isWatched) stringResource(R.string.playback_selection_watched) else null,
                tint = if (isCurrent || isWatched) ColorTokens.accent else ColorTokens.textSecondary,
            )
            Column(Modifier.weight(1f)) {
                Text(
                    text = stringResource(R.string.ui_episode_number, episode.episodeNumber),
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Text(
                    text = episodeDisplayName(episode),
                    style = MaterialTheme.typography.titleSmall,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                // Drops the blank parts and joins the rest with " · ". For example, a source "S1"
                // on a watched episode gives "S1 · " followed by the watched label. A blank source
                // on an unwatched episode gives an empty string, so the line is not drawn.
                val meta = listOf(sourceName, if (isWatched) stringResource(R.string.playback_selection_watched) else "")
                    .filter { it.isNotBlank() }
                    .joinToString(" · ")
                if (meta.isNotBlank()) {
                    Text(meta, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
            // The menu sits in the same Row as this button.
            IconButton(onClick = { menuOpen = true }, content = moreMenuIcon)
            DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                // The label flips with isWatched between removing from watched and marking
                // watched. The click closes the menu before it calls onToggleWatched.
                DropdownMenuItem(
                    text = {
                        Text(stringResource(if (isWatched) R.string.title_remove_from_watched else R.string.title_mark_watched))
                    },
                    onClick = {
                        menuOpen = false
                        onToggleWatched()
                    },
                )
            }
        }
    }
}

/**
 * A fixed 140dp card, so every chip in a strip has the same width. The name is cut to one line
 * with an ellipsis, and the current chip is tinted with the accent color at 24% alpha.
 */
@Composable
fun EpisodeJumpChip(
    episode: EpisodeSummary,
    isCurrent: Boolean,
    onClick: () -> Unit,
) {
    Surface(
        onClick = onClick,
        modifier = Modifier.width(140.dp).tvFocusHighlight(RoundedCornerShape(16.dp)),
        shape = RoundedCornerShape(16.dp),
        color = if (isCurrent) ColorTokens.accent.copy(alpha = 0.24f) else ColorTokens.surface.copy(alpha = 0.86f),
        border = BorderStroke(1.dp, if (isCurrent) ColorTokens.accent else ColorTokens.cardBorder.copy(alpha = 0.2f)),
    ) {
        Column(Modifier.padding(horizontal = 12.dp, vertical = 8.dp)) {
            // The episode number label uses the accent color only on the current chip.
            Text(
                text = stringResource(R.string.ui_episode_number, episode.episodeNumber),
                style = MaterialTheme.typography.labelMedium,
                color = if (isCurrent) ColorTokens.accent else ColorTokens.textSecondary,
            )
            Text(
                text = episodeDisplayName(episode),
                style = MaterialTheme.typography.bodySmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
