package com.example.hanakori

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.hanakori.data.TitleSummary

private val favoritesItemKey: (Any?) -> Any = { (it as TitleSummary).slug }

private val favoritesItemSpan: (LazyGridItemSpanScope, Any?) -> GridItemSpan = { _, _ -> GridItemSpan(1) }

internal fun sortFavorites(titles: List<TitleSummary>, option: FavoritesSortOption): List<TitleSummary> =
    when (option) {
        FavoritesSortOption.Name -> titles.sortedWith(TitleSummaryNameComparator())
        FavoritesSortOption.EpisodesDesc -> titles.sortedWith(
            compareByDescending<TitleSummary> { it.actualEpisodeCount }.then(TitleSummaryNameComparator())
        )
        FavoritesSortOption.EpisodesAsc -> titles.sortedWith(
            compareBy<TitleSummary> { it.actualEpisodeCount }.then(TitleSummaryNameComparator())
        )
    }

@Composable
fun FavoritesScreen(
    viewModel: HanakoriViewModel,
    onTitleClick: (String) -> Unit,
    onBrowse: () -> Unit,
) {
    val refreshOnEntry = remember(viewModel) { FavoritesRefreshAction(viewModel) }
    val refreshList = remember(viewModel) { FavoritesListRefreshAction(viewModel) }
    LaunchedEffect(refreshOnEntry) { refreshOnEntry() }
    var sortValue by rememberSaveable { mutableStateOf(FavoritesSortOption.Name.value) }
    val sortOption = FavoritesSortOption.entries.firstOrNull { it.value == sortValue } ?: FavoritesSortOption.Name
    val favorites = viewModel.favoriteTitles()
    val sorted = remember(favorites, sortOption) { sortFavorites(favorites, sortOption) }
    val fullSpan: LazyGridItemSpanScope.() -> GridItemSpan = { GridItemSpan(maxLineSpan) }

    // Root tabs draw on the app backdrop, not on a Surface, so the content colour is set here.
    CompositionLocalProvider(LocalContentColor provides MaterialTheme.colorScheme.onBackground) {
        LazyVerticalGrid(
            columns = GridCells.Adaptive(minSize = 160.dp),
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            item(key = "header", span = fullSpan) {
                FavoritesHeader(
                    total = sorted.size,
                    refreshing = viewModel.favoritesRefreshing,
                    onRefresh = refreshList,
                )
            }
            if (sorted.isEmpty()) {
                item(key = "empty", span = fullSpan) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        EmptyPane(
                            title = stringResource(R.string.favorites_empty_title),
                            message = stringResource(R.string.favorites_empty_message),
                        )
                        Button(
                            onClick = onBrowse,
                            modifier = Modifier.tvFocusHighlight(RoundedCornerShape(20.dp)),
                            content = catalogNavLabel,
                        )
                    }
                }
                return@LazyVerticalGrid
            }
            item(key = "sort", span = fullSpan) {
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    FavoritesSortOption.entries.forEach { option ->
                        FilterChip(
                            selected = option == sortOption,
                            onClick = { sortValue = option.value },
                            label = { Text(option.label) },
                            modifier = Modifier.tvFocusHighlight(RoundedCornerShape(8.dp)),
                        )
                    }
                }
            }
            if (sorted.size == 1) {
                item(key = sorted.single().slug) {
                    FavoritesCard(sorted.single(), onTitleClick)()
                }
            } else {
                items(
                    count = sorted.size,
                    key = FavoritesItemKeyAt(favoritesItemKey, sorted),
                    span = FavoritesItemSpanAt(favoritesItemSpan, sorted),
                    contentType = FavoritesItemContentTypeAt(FavoritesNullContentType, sorted),
                    itemContent = { index ->
                        // PosterCard has a fixed width, so it is centred in the wider grid cell.
                        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                            FavoritesGridItemContent(sorted, sorted, onTitleClick)(this@items, index)
                        }
                    },
                )
            }
        }
    }
}

@Composable
private fun FavoritesHeader(total: Int, refreshing: Boolean, onRefresh: () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = stringResource(R.string.favorites_title),
                style = MaterialTheme.typography.headlineMedium,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.weight(1f),
            )
            if (refreshing) {
                CircularProgressIndicator(modifier = Modifier.size(24.dp), strokeWidth = 2.dp)
            } else {
                IconButton(
                    onClick = onRefresh,
                    modifier = Modifier.tvFocusHighlight(CircleShape),
                    content = refreshIcon,
                )
            }
        }
        SettingsPanelSurface {
            Row(
                horizontalArrangement = Arrangement.spacedBy(14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                favoriteBadge()
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(
                        text = stringResource(R.string.favorites_hero_title),
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.SemiBold,
                    )
                    Text(
                        text = stringResource(R.string.favorites_hero_body),
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    Text(
                        text = stringResource(R.string.favorites_total, total),
                        style = MaterialTheme.typography.labelLarge,
                        color = MaterialTheme.colorScheme.primary,
                    )
                }
            }
        }
    }
}
