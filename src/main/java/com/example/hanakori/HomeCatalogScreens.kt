package com.example.hanakori

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.FavoriteBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.example.hanakori.data.TitleSummary
import com.example.hanakori.ui.theme.ColorTokens
import java.util.Locale

/**
 * Focused controls grow by scale and get an accent outline; unfocused ones are left as they are.
 */
fun Modifier.tvFocusHighlight(shape: Shape, scale: Float = 1.04f): Modifier = composed {
    var focused by remember { mutableStateOf(false) }
    this
        .onFocusChanged { focused = it.isFocused }
        .graphicsLayer {
            scaleX = if (focused) scale else 1f
            scaleY = if (focused) scale else 1f
        }
        .border(2.dp, if (focused) ColorTokens.accent else Color.Transparent, shape)
}

/**
 * Serves both forms: a title with a message, or a message with a supporting line.
 */
@Composable
fun EmptyPane(
    title: String? = null,
    message: String,
    supportingMessage: String? = null,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        val heading = title ?: message
        Text(heading, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
        val body = if (title != null) message else supportingMessage
        if (!body.isNullOrBlank()) {
            Text(body, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

@Composable
fun SettingsPanelSurface(content: @Composable () -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(24.dp),
        color = ColorTokens.surface,
        border = BorderStroke(1.dp, ColorTokens.cardBorder.copy(alpha = 0.18f)),
    ) {
        Box(Modifier.padding(18.dp)) { content() }
    }
}

/**
 * Items fade and rise in, each a little later than the one before it; an item missing from the
 * list (-1) appears without delay.
 */
@Composable
fun AnimatedCatalogGridItem(visualIndex: Int, content: @Composable () -> Unit) {
    val progress = remember { Animatable(0f) }
    LaunchedEffect(Unit) {
        progress.animateTo(1f, tween(durationMillis = 260, delayMillis = visualIndex.coerceIn(0, 12) * 30))
    }
    Box(
        Modifier.graphicsLayer {
            alpha = progress.value
            translationY = (1f - progress.value) * 24f
        }
    ) { content() }
}

internal fun titleStatus(title: TitleSummary): CatalogTitleStatus =
    if (title.episodeCount > 0 && title.actualEpisodeCount >= title.episodeCount) {
        CatalogTitleStatus.Completed
    } else {
        CatalogTitleStatus.Ongoing
    }

@Composable
private fun PosterImage(title: TitleSummary, modifier: Modifier = Modifier) {
    AsyncImage(
        model = title.posterUrl.ifBlank { null },
        contentDescription = title.name,
        contentScale = ContentScale.Crop,
        modifier = modifier
            .fillMaxWidth()
            .aspectRatio(2f / 3f)
            .background(ColorTokens.surfaceLift, RoundedCornerShape(18.dp)),
    )
}

@Composable
fun CatalogGridCard(
    title: TitleSummary,
    favoriteOnly: Boolean = false,
    onClick: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .tvFocusHighlight(RoundedCornerShape(20.dp))
            .clickable(onClick = onClick)
            .padding(6.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Box {
            PosterImage(title)
            if (favoriteOnly) {
                Box(Modifier.align(Alignment.TopEnd).padding(6.dp)) { favoriteBadge() }
            }
        }
        Text(
            text = title.name,
            style = MaterialTheme.typography.titleSmall,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        Text(
            text = stringResource(
                when (titleStatus(title)) {
                    CatalogTitleStatus.Ongoing -> R.string.ui_title_status_ongoing
                    CatalogTitleStatus.Completed -> R.string.ui_title_status_completed
                }
            ) + " · " + stringResource(R.string.ui_episode_count, title.actualEpisodeCount),
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        if (title.ratingScore > 0.0) {
            Text(
                text = stringResource(R.string.ui_episode_rating, String.format(Locale.US, "%.1f", title.ratingScore)),
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.primary,
            )
        }
    }
}

@Composable
fun PosterCard(
    title: TitleSummary,
    isFavorite: Boolean,
    onToggleFavorite: () -> Unit,
    onClick: () -> Unit,
) {
    Column(
        modifier = Modifier
            .width(150.dp)
            .tvFocusHighlight(RoundedCornerShape(20.dp))
            .clickable(onClick = onClick)
            .padding(6.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Box {
            PosterImage(title)
            IconButton(
                onClick = onToggleFavorite,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(4.dp)
                    .background(ColorTokens.backdrop.copy(alpha = 0.6f), CircleShape),
            ) {
                Icon(
                    imageVector = if (isFavorite) Icons.Rounded.Favorite else Icons.Rounded.FavoriteBorder,
                    contentDescription = stringResource(
                        if (isFavorite) R.string.ui_remove_from_favorites else R.string.ui_add_to_favorites
                    ),
                    tint = if (isFavorite) ColorTokens.favorite else Color.White,
                )
            }
        }
        Row {
            Text(
                text = title.name,
                style = MaterialTheme.typography.titleSmall,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
