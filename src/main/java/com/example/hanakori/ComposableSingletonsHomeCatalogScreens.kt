/*
 * Shared composable lambdas are held as top-level values, so each screen passes the same instance
 * into slot parameters such as titles, icons, dialog buttons, sheet drag handles, list items and
 * grid items. Each lambda reads its text through stringResource and its colors through
 * MaterialTheme when it composes, so it follows the current locale and theme. The receiver type on
 * each value (RowScope, LazyGridItemScope, LazyItemScope) has to match the slot it is passed to.
 * No state is shared between them. The only links are the drag handles, which nest an empty
 * content lambda, and the sign-in item, which wraps the hint text.
 */
package com.example.hanakori

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

internal val appNameTitle: @Composable () -> Unit = @Composable {
  Text(stringResource(R.string.app_name))
}

internal val refreshIcon: @Composable () -> Unit = @Composable {
  Icon(
    imageVector = Icons.Rounded.Refresh,
    contentDescription = stringResource(R.string.common_refresh),
  )
}

/**
 * The LazyGridItemScope receiver lets this value be passed straight as a lazy grid item's content.
 */
internal val catalogEmptyItem: @Composable LazyGridItemScope.() -> Unit = @Composable {
  EmptyPane(
    title = stringResource(R.string.catalog_empty_title),
    message = stringResource(R.string.catalog_empty_message),
  )
}

/**
 * The RowScope receiver matches row-based content slots, such as button content, where this label
 * is placed.
 */
internal val searchDialogConfirmLabel: @Composable RowScope.() -> Unit = @Composable {
  Text(stringResource(R.string.catalog_search_dialog_action))
}

internal val searchDialogCancelLabel: @Composable RowScope.() -> Unit = @Composable {
  Text(stringResource(R.string.common_cancel))
}

internal val searchDialogTitle: @Composable () -> Unit = @Composable {
  Text(stringResource(R.string.catalog_search_dialog_title))
}

internal val searchHintLabel: @Composable () -> Unit = @Composable {
  Text(stringResource(R.string.catalog_search_hint))
}

/**
 * Alpha 0.78 draws the placeholder a little fainter than the onSurfaceVariant used for the icons
 * beside it.
 */
internal val searchPlaceholder: @Composable () -> Unit = @Composable {
  Text(
    text = stringResource(R.string.common_search),
    color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.78f),
  )
}

internal val searchLeadingIcon: @Composable () -> Unit = @Composable {
  Icon(
    imageVector = Icons.Rounded.Search,
    contentDescription = stringResource(R.string.catalog_search_action),
    tint = MaterialTheme.colorScheme.onSurfaceVariant,
  )
}

/**
 * This is empty so the surface it fills draws only its own shape and color.
 */
internal val searchDragHandleContent: @Composable () -> Unit = @Composable {}

// Small rounded bar used as the sheet's drag handle.
internal val searchDragHandle: @Composable () -> Unit = @Composable {
  // The 999.dp radius is larger than half the 4.dp height, so the corners are clamped and the 44×4
  // bar becomes a full pill. The padding adds space above and below the bar.
  Surface(
    modifier = Modifier.padding(top = 10.dp, bottom = 4.dp).width(44.dp).height(4.dp),
    shape = RoundedCornerShape(999.dp),
    color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.34f),
    content = searchDragHandleContent,
  )
}

/**
 * The Close icon uses the cancel string as its description, so screen readers announce it as
 * cancel rather than clear.
 */
internal val searchClearIcon: @Composable () -> Unit = @Composable {
  Icon(
    imageVector = Icons.Rounded.Close,
    contentDescription = stringResource(R.string.common_cancel),
    tint = MaterialTheme.colorScheme.onSurfaceVariant,
  )
}

/**
 * This mirrors searchDialogConfirmLabel but shows the done string. The title below reuses the
 * search dialog's title string.
 */
internal val queryDialogDoneLabel: @Composable RowScope.() -> Unit = @Composable {
  Text(stringResource(R.string.common_done))
}

internal val queryDialogCancelLabel: @Composable RowScope.() -> Unit = @Composable {
  Text(stringResource(R.string.common_cancel))
}

internal val queryDialogTitle: @Composable () -> Unit = @Composable {
  Text(stringResource(R.string.catalog_search_dialog_title))
}

internal val queryDialogSearchLabel: @Composable () -> Unit = @Composable {
  Text(stringResource(R.string.common_search))
}

internal val queryDragHandleContent: @Composable () -> Unit = @Composable {}

// Small rounded bar used as the sheet's drag handle.
internal val queryDragHandle: @Composable () -> Unit = @Composable {
  Surface(
    modifier = Modifier.padding(top = 10.dp, bottom = 4.dp).width(44.dp).height(4.dp),
    shape = RoundedCornerShape(999.dp),
    color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.34f),
    content = queryDragHandleContent,
  )
}

internal val queryClearIcon: @Composable () -> Unit = @Composable {
  Icon(
    imageVector = Icons.Rounded.Close,
    contentDescription = stringResource(R.string.common_cancel),
    tint = MaterialTheme.colorScheme.onSurfaceVariant,
  )
}

/**
 * A null contentDescription leaves this decorative heart out of the accessibility tree. The Box
 * centers the 28.dp icon in whatever size its caller gives.
 */
internal val favoriteBadge: @Composable () -> Unit = @Composable {
  Box(contentAlignment = Alignment.Center) {
    Icon(
      imageVector = Icons.Rounded.Favorite,
      contentDescription = null,
      modifier = Modifier.size(28.dp),
      tint = MaterialTheme.colorScheme.primary,
    )
  }
}

internal val catalogNavLabel: @Composable RowScope.() -> Unit = @Composable {
  Text(stringResource(R.string.nav_catalog))
}

/**
 * The text and style are read during composition, so they follow the theme of the surface that
 * wraps this hint.
 */
internal val signInHintText: @Composable () -> Unit = @Composable {
  val text = stringResource(R.string.profile_sign_in_hint)
  val style = MaterialTheme.typography.bodyMedium
  Text(text = text, color = MaterialTheme.colorScheme.onSurfaceVariant, style = style)
}

/**
 * This hands signInHintText to SettingsPanelSurface, and the LazyItemScope receiver lets the
 * result be used as a lazy list item.
 */
internal val signInHintItem: @Composable LazyItemScope.() -> Unit = @Composable {
  SettingsPanelSurface(signInHintText)
}
