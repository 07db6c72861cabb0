/*
 * Holds shared composable lambdas for icons, text labels and empty slots, each stored as a
 * top-level value so one instance is created and reused wherever it is passed. Each lambda's
 * receiver type (RowScope, BoxScope, LazyItemScope or none) decides which slot parameters it can
 * fill. Strings come from stringResource and colors from MaterialTheme when the lambda is
 * composed, so they follow the current configuration and theme.
 */
package com.example.hanakori

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material.icons.rounded.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

/**
 * No-op filler for an optional slot whose content takes no receiver.
 */
internal val emptyContent: @Composable () -> Unit = { }

/**
 * Empty content with a RowScope receiver, so it fits row-shaped slots that accept no receiver-less
 * lambda.
 */
internal val centerTopBarEmptyContent: @Composable RowScope.() -> Unit = { }

/**
 * Uses the Icon defaults for size and tint, unlike the sized and tinted back icons further down.
 */
internal val backIconContent: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Rounded.ArrowBack, stringResource(R.string.common_back))
}

internal val backIcon: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Rounded.ArrowBack, stringResource(R.string.common_back))
}

/**
 * The LazyItemScope receiver means this can only serve as a lazy list item body; it shows
 * EmptyPane with a title and a supporting message.
 */
internal val emptyListItemContent: @Composable LazyItemScope.() -> Unit = {
    EmptyPane(
        message = stringResource(R.string.playback_selection_empty_title),
        supportingMessage = stringResource(R.string.playback_selection_empty_message)
    )
}

internal val moreMenuIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Rounded.MoreVert,
        contentDescription = stringResource(R.string.playback_selection_episode_menu)
    )
}

/**
 * A fixed 25 dp size with the onSurface tint, read from the theme at composition, so the icon
 * follows light and dark color schemes.
 */
internal val backIconOnSurface: @Composable () -> Unit = {
    Icon(
        Icons.AutoMirrored.Rounded.ArrowBack,
        contentDescription = stringResource(R.string.common_back),
        modifier = Modifier.size(25.dp),
        tint = MaterialTheme.colorScheme.onSurface,
    )
}

internal val shareIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Rounded.Share,
        contentDescription = stringResource(R.string.title_share),
        modifier = Modifier.size(24.dp),
        tint = MaterialTheme.colorScheme.onSurface,
    )
}

/**
 * Tinted with the theme's primary color at 22 dp, unlike the onSurface tint on the share icon.
 */
internal val downloadIcon: @Composable () -> Unit = {
    Icon(
        Icons.Rounded.Download,
        contentDescription = stringResource(R.string.title_download),
        modifier = Modifier.size(22.dp),
        tint = MaterialTheme.colorScheme.primary,
    )
}

/**
 * Color.White stays the same whatever the theme is.
 */
internal val closeIconWhite: @Composable () -> Unit = {
    Icon(
        Icons.Rounded.Close,
        contentDescription = stringResource(R.string.common_close),
        modifier = Modifier.size(22.dp),
        tint = Color.White,
    )
}

internal val boxScopeEmptyContent: @Composable BoxScope.() -> Unit = { }

/**
 * Text labels with a RowScope receiver, for content slots that lay out in a row.
 */
internal val skipIntroText: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.player_skip_intro))
}

internal val nextEpisodeText: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.player_next_episode))
}

internal val previousEpisodeShortText: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.player_previous_episode_short))
}

internal val nextEpisodeShortText: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.player_next_episode_short))
}

/**
 * The largest back icon here, at 30 dp with a fixed white tint.
 */
internal val backIconWhite: @Composable () -> Unit = {
    Icon(
        Icons.AutoMirrored.Rounded.ArrowBack,
        contentDescription = stringResource(R.string.common_back),
        modifier = Modifier.size(30.dp),
        tint = Color.White
    )
}
