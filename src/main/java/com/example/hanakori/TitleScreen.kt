/*
 * Shows the detail page for one catalog title, loaded through the view model and laid out as a
 * single lazy list. TitleScreen loads the title again when the slug or the sign-in state changes.
 * It picks between content, an error pane with retry, or a spinner. While a reload runs, it keeps
 * the last loaded copy on screen, and it holds the gallery dialog's state. TitleContent works out
 * the resume episode, the chosen season, the episode list and the dubbing from the response. It
 * then adds header, dubbing, season and episode items, and galleryItems and commentItems add their
 * own items to the same list. After the first details arrive, the header is scrolled into view and
 * gets initial focus. That only works because the header's first action button carries the shared
 * focus requester.
 */
package com.example.hanakori

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.FavoriteBorder
import androidx.compose.material.icons.rounded.Layers
import androidx.compose.material.icons.rounded.NewReleases
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material3.Button
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil.compose.AsyncImage
import com.example.hanakori.data.DubbingOption
import com.example.hanakori.data.EpisodeSummary
import com.example.hanakori.data.TitleComment
import com.example.hanakori.data.TitleDetailResponse
import com.example.hanakori.data.TitleImage
import com.example.hanakori.data.visiblePlaybackContent
import com.example.hanakori.ui.theme.ColorTokens
import java.util.Locale

// Season choice meaning "every season"; never stored, since selectTitleSeason ignores negative ids.
private const val ALL_SEASONS = -1

/**
 * Entry composable for a title's page. It starts loading, draws the top bar and body from the
 * current state, and overlays the image gallery when one has been opened.
 */
@Composable
fun TitleScreen(
    slug: String,
    viewModel: HanakoriViewModel,
    onBack: () -> Unit,
    onSignIn: () -> Unit,
    onWatch: () -> Unit,
    onPlay: (Int) -> Unit,
) {
    val authenticated = viewModel.viewerSession.authenticated
    // force is true only when a title is already loaded and was loaded under the other session
    // state. For example, if it was loaded signed out (viewer.authenticated false) and the user
    // then signs in, the effect restarts with authenticated true and forces a reload. On first
    // entry, with nothing loaded, it is called without force.
    LaunchedEffect(slug, authenticated) {
        // Favorite, resume and commenting rights come with the title, so a session change reloads it.
        val loaded = (viewModel.titleDetails[slug] as? AsyncState.Data)?.value
        viewModel.loadTitle(slug, force = loaded != null && loaded.viewer.authenticated != authenticated)
    }
    val context = LocalContext.current
    val isTelevision = rememberIsTelevision()
    val listState = rememberLazyListState()
    val coroutineScope = rememberCoroutineScope()
    val initialFocusRequester = remember { FocusRequester() }
    val initialBringIntoViewRequester = remember { BringIntoViewRequester() }
    // Rebuilt only when the scope or list state changes, because the focus requester is itself
    // remembered and stable. The handler is attached to the top bar's key preview.
    val keyHandler = remember(coroutineScope, listState) {
        TitleKeyHandler(coroutineScope, listState, initialFocusRequester)
    }
    // A slug the view model has no entry for yet is treated as loading, so the first frame shows
    // the spinner.
    val state = viewModel.titleDetails[slug] ?: AsyncState.Loading
    // A reload (another dubbing) keeps the last loaded title on screen until the new one arrives.
    var lastDetails by remember(slug) { mutableStateOf<TitleDetailResponse?>(null) }
    // Stale data is used only while loading. On an error, details becomes null so the error pane
    // shows instead of the old title. Example: Data(A), then Loading gives A from lastDetails,
    // then Error gives null.
    val details = (state as? AsyncState.Data)?.value ?: lastDetails.takeIf { state is AsyncState.Loading }
    // Runs after a composition succeeds, so it remembers the newest loaded title for the next
    // reload. Because the state is keyed by slug, another title's data never leaks onto this page.
    SideEffect { if (state is AsyncState.Data) lastDetails = state.value }
    // The images to page through and the page to start on. Null means the dialog is closed.
    var gallery by remember { mutableStateOf<Pair<List<TitleImage>, Int>?>(null) }

    // Keyed on whether details exist, so it runs when content first appears. It runs again only if
    // details go away (an error) and come back. Scrolling comes before focus so the focused button
    // is already on screen.
    LaunchedEffect(details != null) {
        if (details == null) return@LaunchedEffect
        // The header item is composed with the list's first layout.
        withFrameNanos { }
        TitleBringIntoViewAction(initialBringIntoViewRequester)(this)
        TitleInitialFocusAction(isTelevision, initialFocusRequester)(this)
    }

    Scaffold(
        containerColor = Color.Transparent,
        contentColor = MaterialTheme.colorScheme.onBackground,
        topBar = {
            CenterAlignedTopAppBar(
                title = emptyContent,
                modifier = Modifier.onPreviewKeyEvent(keyHandler),
                navigationIcon = {
                    IconButton(onClick = onBack, modifier = Modifier.tvFocusHighlight(CircleShape), content = backIconOnSurface)
                },
                actions = if (details == null) centerTopBarEmptyContent else {
                    {
                        // The share link is baseUrl plus "videos/" plus the slug, joined with no
                        // separator added. baseUrl must therefore already end with one.
                        IconButton(
                            onClick = { shareTitle(context, details.title.name, "${viewModel.baseUrl}videos/$slug") },
                            modifier = Modifier.tvFocusHighlight(CircleShape),
                            content = shareIcon,
                        )
                    }
                },
                colors = TopAppBarDefaults.centerAlignedTopAppBarColors(containerColor = Color.Transparent),
            )
        },
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            // Order matters. Any details, fresh or stale, win. An error is only reached with
            // nothing to show, and the spinner covers loading with no cached copy.
            when {
                details != null -> TitleContent(
                    slug = slug,
                    details = details,
                    viewModel = viewModel,
                    listState = listState,
                    initialFocusRequester = initialFocusRequester,
                    initialBringIntoViewRequester = initialBringIntoViewRequester,
                    onSignIn = onSignIn,
                    onWatch = onWatch,
                    onPlay = onPlay,
                    onOpenGallery = { images, index -> gallery = images to index },
                )
                state is AsyncState.Error -> Column(
                    modifier = Modifier.align(Alignment.Center),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    EmptyPane(message = stringResource(R.string.title_load_error), supportingMessage = state.message)
                    // Retry always forces a reload rather than reusing a cached state.
                    Button(
                        onClick = { viewModel.loadTitle(slug, force = true) },
                        modifier = Modifier.tvFocusHighlight(RoundedCornerShape(20.dp)),
                    ) { Text(stringResource(R.string.common_repeat)) }
                }
                else -> CircularProgressIndicator(Modifier.align(Alignment.Center))
            }
            // A thin bar across the top marks a reload running behind stale content, such as after
            // picking another dubbing.
            if (details != null && state is AsyncState.Loading) {
                LinearProgressIndicator(Modifier.fillMaxWidth().align(Alignment.TopCenter))
            }
        }
    }

    // The dialog sits outside the Scaffold so it covers the whole screen. Closing it clears the
    // pair, which removes it.
    gallery?.let { (images, index) ->
        TitleGalleryDialog(images = images, initialIndex = index, onClose = { gallery = null })
    }
}

/**
 * Works out the playback choices from one title response and emits every list item for the page
 * into the shared list state.
 */
@Composable
private fun TitleContent(
    slug: String,
    details: TitleDetailResponse,
    viewModel: HanakoriViewModel,
    listState: LazyListState,
    initialFocusRequester: FocusRequester,
    initialBringIntoViewRequester: BringIntoViewRequester,
    onSignIn: () -> Unit,
    onWatch: () -> Unit,
    onPlay: (Int) -> Unit,
    onOpenGallery: (List<TitleImage>, Int) -> Unit,
) {
    val title = details.title
    // The seasons, episodes and dubbings used below all come from this one view of the response,
    // not from raw fields of details.
    val content = details.visiblePlaybackContent()
    // Passes the localized label used for the unassigned-season option.
    val seasons = playbackSeasonOptions(content.seasons, content.episodes, stringResource(R.string.title_season_unassigned))
    // Combines the locally stored progress episode with the server's resume episode against the
    // episode list. The result may be null, since later lookups use firstOrNull.
    val resumeEpisodeId = resolvePlaybackResumeEpisodeId(
        localProgressEpisodeId = viewModel.progressFor(slug)?.episodeId,
        serverResumeEpisodeId = details.viewer.resumeEpisodeId,
        episodes = content.episodes,
    )
    // null means nothing has been picked on this page, ALL_SEASONS means every season, and any
    // other value is a season id. It is saveable and keyed by slug, so it survives recreation but
    // resets for another title.
    var seasonChoice by rememberSaveable(slug) { mutableStateOf<Int?>(null) }
    // Until a season is chosen here, the one holding the resume episode wins over the stored one.
    val selectedSeasonId = if (seasonChoice == ALL_SEASONS) null else resolvePlaybackSeasonId(
        preferredSeasonId = seasonChoice ?: viewModel.preferredTitleSeasonId(slug),
        seasons = seasons,
        resumeEpisodeId = resumeEpisodeId.takeIf { seasonChoice == null },
    )
    // With all seasons selected, episodes are gathered season by season, so the list order follows
    // the season options.
    val episodes = if (selectedSeasonId == null) {
        seasons.flatMap { filterPlaybackEpisodes(content.episodes, it.id) }
    } else {
        filterPlaybackEpisodes(content.episodes, selectedSeasonId)
    }
    // Tries the server-selected id first, then the default-flagged dubbing, then the first one. It
    // is null only when there are no dubbings at all.
    val selectedDubbing = content.dubbings.firstOrNull { it.id == details.selectedDubbingId }
        ?: content.dubbings.firstOrNull { it.isDefault }
        ?: content.dubbings.firstOrNull()
    // Remembered so the lambda stays the same object across recompositions, which keeps the
    // remember below from rebuilding the item content.
    val onSelectDubbing = remember(viewModel, slug) {
        { dubbing: DubbingOption -> viewModel.selectTitleDubbing(slug, dubbing.slug) }
    }
    val dubbingItemContent = remember(content.dubbings, selectedDubbing, onSelectDubbing) {
        // 0 is passed only when selectedDubbing is null. Given the fallback chain, that means the
        // list is empty, and then the dubbing row is not emitted.
        DubbingItemContent(content.dubbings, selectedDubbing?.id ?: 0, onSelectDubbing)
    }
    // Rebuilt whenever the title object changes, such as after a reload.
    val toggleFavorite = remember(viewModel, title) { ToggleFavoriteAction(viewModel, title) }
    // Shared horizontal inset for items that are not horizontal rows. The LazyRows use matching
    // content padding instead, so their items can scroll to the edge.
    val sectionModifier = Modifier.padding(horizontal = 16.dp)

    // All keys share one key space in this list. The "episode-" and "comment-" prefixes keep
    // episode and comment ids from clashing with each other and with the fixed section keys.
    LazyColumn(
        state = listState,
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(bottom = 32.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Carries the bring-into-view requester, so the effect in TitleScreen scrolls this item
        // into view.
        item(key = "header") {
            Column(
                modifier = sectionModifier.bringIntoViewRequester(initialBringIntoViewRequester),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                TitleHeader(details)
                // Looked up in all episodes, not the season-filtered list, so "continue" still
                // works while another season is shown.
                val resumeEpisode = content.episodes.firstOrNull { it.id == resumeEpisodeId }
                FlowRow(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalArrangement = Arrangement.spacedBy(10.dp), itemVerticalAlignment = Alignment.CenterVertically) {
                    val buttonShape = RoundedCornerShape(20.dp)
                    // Initial focus goes to the first action: play when there is something to play.
                    if (content.episodes.isNotEmpty()) {
                        // Plays the resume episode directly when one exists. Otherwise it hands
                        // off to onWatch.
                        Button(
                            onClick = { if (resumeEpisode != null) onPlay(resumeEpisode.id) else onWatch() },
                            modifier = Modifier.focusRequester(initialFocusRequester).tvFocusHighlight(buttonShape),
                        ) {
                            Icon(Icons.Rounded.PlayArrow, contentDescription = null)
                            Text(
                                if (resumeEpisode != null) {
                                    stringResource(R.string.title_continue_episode, episodeDisplayName(resumeEpisode))
                                } else {
                                    stringResource(R.string.title_watch)
                                }
                            )
                        }
                        // A separate watch button appears only when the main button has become
                        // "continue". Otherwise the main button already is the watch action.
                        if (resumeEpisode != null) {
                            OutlinedButton(onClick = onWatch, modifier = Modifier.tvFocusHighlight(buttonShape)) {
                                Text(stringResource(R.string.title_watch))
                            }
                        }
                    }
                    val favorite = viewModel.isFavorite(title.slug)
                    // The focus requester goes here only when there is no play button. Either way,
                    // exactly one button in the row holds it, which the initial focus call needs.
                    OutlinedButton(
                        onClick = toggleFavorite,
                        modifier = (if (content.episodes.isEmpty()) Modifier.focusRequester(initialFocusRequester) else Modifier)
                            .tvFocusHighlight(buttonShape),
                    ) {
                        Icon(
                            imageVector = if (favorite) Icons.Rounded.Favorite else Icons.Rounded.FavoriteBorder,
                            contentDescription = null,
                            tint = if (favorite) ColorTokens.favorite else MaterialTheme.colorScheme.primary,
                        )
                        Text(stringResource(if (favorite) R.string.ui_remove_from_favorites else R.string.ui_add_to_favorites))
                    }
                }
                // Progress is read once more here to compare positions.
                val progress = viewModel.progressFor(slug)
                // The position line appears only when local progress points at the resume episode
                // itself and has moved past zero. Example: 125000 ms shows as 2:05.
                if (resumeEpisode != null && progress?.episodeId == resumeEpisode.id && progress.positionMs > 0) {
                    Text(
                        stringResource(R.string.title_resume_episode_meta, formatPosition(progress.positionMs)),
                        style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                // Uses the server's restriction text, or a generic message when that text is
                // blank.
                if (details.playbackRestricted) {
                    Surface(
                        shape = RoundedCornerShape(18.dp),
                        color = ColorTokens.error.copy(alpha = 0.12f),
                        border = BorderStroke(1.dp, ColorTokens.error.copy(alpha = 0.5f)),
                    ) {
                        Text(
                            details.playbackRestrictionMessage.ifBlank { stringResource(R.string.title_playback_restricted) },
                            modifier = Modifier.padding(14.dp),
                            color = ColorTokens.error,
                        )
                    }
                }
                // Shown only when the title has episodes. The card is disabled when the latest
                // episode's id is not among the episodes here, so it cannot start something the
                // list does not contain.
                details.latestEpisode?.takeIf { content.episodes.isNotEmpty() }?.let { latest ->
                    val playable = content.episodes.any { it.id == latest.episodeId }
                    Surface(
                        onClick = { onPlay(latest.episodeId) },
                        enabled = playable,
                        modifier = Modifier.fillMaxWidth().tvFocusHighlight(RoundedCornerShape(18.dp)),
                        shape = RoundedCornerShape(18.dp),
                        color = ColorTokens.accent.copy(alpha = 0.12f),
                    ) {
                        Row(Modifier.padding(14.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                            Icon(Icons.Rounded.NewReleases, contentDescription = null, tint = ColorTokens.accent)
                            Column {
                                Text(
                                    stringResource(R.string.title_latest_episode, latest.episodeLabel),
                                    style = MaterialTheme.typography.titleSmall,
                                )
                                // The meta line needs both names. With either one blank, only the
                                // episode label is shown.
                                if (latest.seasonName.isNotBlank() && latest.dubbingName.isNotBlank()) {
                                    Text(
                                        stringResource(R.string.title_latest_episode_meta, latest.seasonName, latest.dubbingName),
                                        style = MaterialTheme.typography.labelSmall,
                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    )
                                }
                            }
                        }
                    }
                }
                // Falls back from the response's description to the title's own, then to a
                // placeholder string.
                Text(
                    details.description.ifBlank { title.description }.ifBlank { stringResource(R.string.title_description_empty) },
                    style = MaterialTheme.typography.bodyMedium,
                )
                // Groups with no entries are dropped, so no bare "Name: " lines appear, and the
                // section heading shows only if some remain.
                val groups = title.filterGroups.filter { it.entries.isNotEmpty() }
                if (groups.isNotEmpty()) {
                    SectionTitle(stringResource(R.string.title_metadata_title))
                    groups.forEach { group ->
                        Text(
                            "${group.name}: ${group.entries.joinToString { it.name }}",
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
            }
        }
        // The whole dubbing row is omitted when there are no dubbings.
        if (content.dubbings.isNotEmpty()) {
            item(key = "dubbings") {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    SectionTitle(stringResource(R.string.title_dubbing_title), sectionModifier)
                    LazyRow(
                        contentPadding = PaddingValues(horizontal = 16.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // Keys and content types come from helper objects built over the dubbing
                        // list. Each item draws through the remembered dubbingItemContent.
                        items(
                            count = content.dubbings.size,
                            key = DubbingItemKey(key = { it.id }, items = content.dubbings),
                            contentType = DubbingItemContentType(contentType = DubbingDefaultContentType, items = content.dubbings),
                            itemContent = { dubbingItemContent(this, it) },
                        )
                    }
                }
            }
        }
        // The picker appears only with two or more season options. With one, seasonChoice stays
        // unset and the season comes from the preference and resume hint.
        if (seasons.size > 1) {
            item(key = "seasons") {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    SectionTitle(stringResource(R.string.title_season_title), sectionModifier)
                    LazyRow(
                        contentPadding = PaddingValues(horizontal = 16.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // The "all" chip's count is the sum of every season's episode ids. For
                        // example, seasons with 12 and 13 give 25.
                        item(key = ALL_SEASONS) {
                            TitleOptionChip(
                                stringResource(R.string.title_all_seasons),
                                stringResource(R.string.title_selector_episodes, seasons.sumOf { it.episodeIds.size }),
                                selectedSeasonId == null,
                                { seasonChoice = ALL_SEASONS },
                                Icons.Rounded.Layers,
                            )
                        }
                        // Each season chip is keyed by its id and shows that season's own episode
                        // count.
                        seasons.forEach { season ->
                            item(key = season.id) {
                                TitleOptionChip(
                                    season.name,
                                    stringResource(R.string.title_selector_episodes, season.episodeIds.size),
                                    selectedSeasonId == season.id,
                                    {
                                        // The local choice takes effect at once, and the id is
                                        // also handed to the view model through selectTitleSeason.
                                        seasonChoice = season.id
                                        viewModel.selectTitleSeason(slug, season.id)
                                    },
                                    Icons.Rounded.Layers,
                                )
                            }
                        }
                    }
                }
            }
        }
        // One header item and then one item per episode, all skipped when the selected season has
        // no episodes.
        if (episodes.isNotEmpty()) {
            item(key = "episodes") {
                Column(sectionModifier) {
                    SectionTitle(stringResource(R.string.title_episodes_header))
                    Text(
                        stringResource(R.string.title_episodes_available, episodes.size),
                        style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
            // The key lambda receives the element untyped, hence the cast, and the result is
            // prefixed to keep it unique within the list.
            items(
                count = episodes.size,
                key = TitleItemKey(key = { "episode-${(it as EpisodeSummary).id}" }, items = episodes),
                contentType = TitleDefaultContentType,
            ) { index ->
                val episode = episodes[index]
                // The source name is the resolved dubbing's name, or empty without one. isCurrent
                // marks the resume episode even when it came from server data.
                PlaybackEpisodeCard(
                    episode = episode,
                    sourceName = selectedDubbing?.name.orEmpty(),
                    isCurrent = episode.id == resumeEpisodeId,
                    isWatched = viewModel.isEpisodeWatched(episode.id),
                    modifier = sectionModifier,
                    onClick = { onPlay(episode.id) },
                    onToggleWatched = {
                        if (viewModel.isEpisodeWatched(episode.id)) {
                            viewModel.removeEpisodeWatched(episode.id)
                        } else {
                            viewModel.markEpisodeWatched(episode.id)
                        }
                    },
                )
            }
        }
        // Only images with a URL are kept, ordered by sortOrder. An empty gallery adds no item.
        galleryItems(
            covers = title.coverImages.filter { it.url.isNotBlank() }.sortedBy { it.sortOrder },
            screenshots = title.screenshotImages.filter { it.url.isNotBlank() }.sortedBy { it.sortOrder },
            onOpenGallery = onOpenGallery,
        )
        // Comments come last, after the galleries.
        commentItems(
            slug = slug,
            details = details,
            viewModel = viewModel,
            onSignIn = onSignIn,
        )
    }
}

/**
 * Poster on the left. On the right come the name, a column of facts and a wrapping row of badges.
 */
@Composable
private fun TitleHeader(details: TitleDetailResponse) {
    val title = details.title
    Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
        AsyncImage(
            model = title.posterUrl.ifBlank { null },
            contentDescription = title.name,
            contentScale = ContentScale.Crop,
            modifier = Modifier
                .width(128.dp)
                .aspectRatio(2f / 3f)
                .clip(RoundedCornerShape(18.dp))
                .background(ColorTokens.surfaceLift),
        )
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(title.name, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.SemiBold)
            // Status and episode count are always present. Rating and popularity are null, and so
            // dropped, when they are not positive.
            val facts = listOfNotNull(
                stringResource(
                    when (titleStatus(title)) {
                        CatalogTitleStatus.Ongoing -> R.string.ui_title_status_ongoing
                        CatalogTitleStatus.Completed -> R.string.ui_title_status_completed
                    }
                ),
                if (title.episodeCount > 0) {
                    stringResource(R.string.title_fact_episodes, title.actualEpisodeCount, title.episodeCount)
                } else {
                    stringResource(R.string.ui_episode_count, title.actualEpisodeCount)
                },
                title.ratingScore.takeIf { it > 0.0 }?.let {
                    // Locale.US forces a decimal point whatever the device locale, so 7.46 becomes
                    // "7.5".
                    stringResource(R.string.title_fact_rating, String.format(Locale.US, "%.1f", it))
                },
                title.popularityScore.takeIf { it > 0 }?.let { stringResource(R.string.title_fact_popularity, it) },
            )
            facts.forEach {
                Text(it, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Blank badge names are skipped so no empty pills appear.
                title.badges.filter { it.name.isNotBlank() }.forEach { badge ->
                    Surface(
                        shape = RoundedCornerShape(12.dp),
                        color = ColorTokens.surfaceLiftHigh,
                        border = BorderStroke(1.dp, ColorTokens.cardBorder.copy(alpha = 0.2f)),
                    ) {
                        Text(badge.name, modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp), style = MaterialTheme.typography.labelSmall)
                    }
                }
            }
        }
    }
}

/**
 * Adds one item per non-empty gallery, covers at 2:3 and screenshots at 16:9. Each item has a
 * header, an open button and a row of thumbnails.
 */
private fun LazyListScope.galleryItems(
    covers: List<TitleImage>,
    screenshots: List<TitleImage>,
    onOpenGallery: (List<TitleImage>, Int) -> Unit,
) {
    listOf(covers to (2f / 3f), screenshots to (16f / 9f)).filter { it.first.isNotEmpty() }.forEach { (images, ratio) ->
        val screenshotGallery = images === screenshots
        // Fixed keys keep the two galleries distinct from each other and from the other sections.
        item(key = if (screenshotGallery) "screenshots" else "covers") {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(Modifier.padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        SectionTitle(stringResource(if (screenshotGallery) R.string.title_screenshot_gallery else R.string.title_cover_gallery))
                        val count = stringResource(R.string.title_gallery_count, images.size)
                        Text(
                            if (screenshotGallery) "${stringResource(R.string.title_screenshot_gallery_subtitle)} · $count" else count,
                            style = MaterialTheme.typography.labelMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                    // The header button opens the dialog at the first image. A thumbnail tap opens
                    // it at that image's index.
                    TextButton(onClick = { onOpenGallery(images, 0) }, modifier = Modifier.tvFocusHighlight(RoundedCornerShape(16.dp))) {
                        Text(stringResource(R.string.title_open_gallery))
                    }
                }
                LazyRow(contentPadding = PaddingValues(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Keyed by image id within this row only, so ids need to be unique per
                    // gallery.
                    images.forEachIndexed { index, image ->
                        item(key = image.id) {
                            AsyncImage(
                                model = image.url,
                                contentDescription = null,
                                contentScale = ContentScale.Crop,
                                modifier = Modifier
                                    .height(110.dp)
                                    .aspectRatio(ratio)
                                    .clip(RoundedCornerShape(14.dp))
                                    .background(ColorTokens.surfaceLift)
                                    .tvFocusHighlight(RoundedCornerShape(14.dp))
                                    .clickable { onOpenGallery(images, index) },
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Adds one item holding the heading, composer or sign-in prompt and empty state, followed by one
 * item per comment.
 */
private fun LazyListScope.commentItems(
    slug: String,
    details: TitleDetailResponse,
    viewModel: HanakoriViewModel,
    onSignIn: () -> Unit,
) {
    item(key = "comments") {
        Column(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            SectionTitle(stringResource(R.string.title_comments_title))
            Text(
                stringResource(R.string.title_comments_subtitle),
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // The composer needs both a signed-in session and the server's canComment flag. In
            // every other case the sign-in prompt is shown, even to a signed-in user without the
            // right.
            if (viewModel.viewerSession.authenticated && details.viewer.canComment) {
                // The draft is saveable per title. The sending and error flags are plain state and
                // reset when the page is recreated.
                var text by rememberSaveable(slug) { mutableStateOf("") }
                var sending by remember { mutableStateOf(false) }
                var error by remember { mutableStateOf("") }
                OutlinedTextField(
                    value = text,
                    onValueChange = { text = it },
                    label = { Text(stringResource(R.string.title_comments_input_hint)) },
                    modifier = Modifier.fillMaxWidth(),
                )
                if (error.isNotBlank()) Text(error, color = ColorTokens.error, style = MaterialTheme.typography.bodySmall)
                // Sets sending and clears the old error before submitting. Success clears the
                // draft, and failure shows the returned message. Either outcome re-enables the
                // button.
                Button(
                    onClick = {
                        sending = true
                        error = ""
                        viewModel.submitTitleComment(
                            titleId = details.title.id,
                            titleSlug = slug,
                            text = text,
                            onSuccess = {
                                sending = false
                                text = ""
                            },
                            onError = {
                                sending = false
                                error = it
                            },
                        )
                    },
                    enabled = text.isNotBlank() && !sending,
                    modifier = Modifier.tvFocusHighlight(RoundedCornerShape(20.dp)),
                ) { Text(stringResource(R.string.title_comments_send)) }
            } else {
                OutlinedButton(onClick = onSignIn, modifier = Modifier.tvFocusHighlight(RoundedCornerShape(20.dp))) {
                    Text(stringResource(R.string.title_comments_login_prompt))
                }
            }
            // The empty pane shows under the composer only when the response has no comments.
            if (details.comments.isEmpty()) {
                EmptyPane(
                    title = stringResource(R.string.title_comments_empty_title),
                    message = stringResource(R.string.title_comments_empty_message),
                )
            }
        }
    }
    // One item per comment, keyed with a "comment-" prefix so it cannot clash with episode keys in
    // the same list.
    items(
        count = details.comments.size,
        key = TitleItemKey(key = { "comment-${(it as TitleComment).id}" }, items = details.comments),
        contentType = TitleDefaultContentType,
    ) { index ->
        val comment = details.comments[index]
        Surface(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
            shape = RoundedCornerShape(18.dp),
            color = ColorTokens.surface,
            border = BorderStroke(1.dp, ColorTokens.cardBorder.copy(alpha = 0.14f)),
        ) {
            Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(comment.authorNickname, style = MaterialTheme.typography.titleSmall)
                    Text(comment.createdLabel, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                Text(comment.text, style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
}

/**
 * Full-screen black dialog that pages through the images, starting at the tapped index, with a
 * position label and buttons to open the image and to close.
 */
@Composable
private fun TitleGalleryDialog(images: List<TitleImage>, initialIndex: Int, onClose: () -> Unit) {
    val context = LocalContext.current
    // The page count is read through the lambda, so it follows the list given.
    val pagerState = rememberPagerState(initialPage = initialIndex) { images.size }
    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Box(Modifier.fillMaxSize().background(Color.Black)) {
            HorizontalPager(state = pagerState, modifier = Modifier.fillMaxSize()) { page ->
                AsyncImage(
                    model = images[page].url,
                    contentDescription = null,
                    contentScale = ContentScale.Fit,
                    modifier = Modifier.fillMaxSize(),
                )
            }
            Row(
                modifier = Modifier.fillMaxWidth().statusBarsPadding().padding(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Pages are zero-based, so page 0 of 5 shows position 1 of 5.
                Text(
                    stringResource(R.string.title_gallery_position, pagerState.currentPage + 1, images.size),
                    color = Color.White,
                    modifier = Modifier.weight(1f).padding(start = 8.dp),
                )
                // getOrNull guards the index, and the open button is hidden when the current image
                // has no URL.
                val url = images.getOrNull(pagerState.currentPage)?.url.orEmpty()
                if (url.isNotBlank()) {
                    IconButton(
                        onClick = { openExternalUrl(context, url) },
                        modifier = Modifier.tvFocusHighlight(CircleShape),
                        content = downloadIcon,
                    )
                }
                // Closing goes through the same callback as a dismiss request, which clears the
                // gallery state in TitleScreen.
                IconButton(onClick = onClose, modifier = Modifier.tvFocusHighlight(CircleShape), content = closeIconWhite)
            }
        }
    }
}

/**
 * Shared heading style for the page's sections. It is internal, so other screens in the module can
 * use it.
 */
@Composable
internal fun SectionTitle(text: String, modifier: Modifier = Modifier) {
    Text(text, modifier = modifier, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
}

/**
 * Sends plain text with the name and link on separate lines, dropping blank parts. An empty name
 * leaves only the link. The chooser is titled from a string resource.
 */
private fun shareTitle(context: Context, name: String, link: String) {
    val send = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_SUBJECT, name)
        putExtra(Intent.EXTRA_TEXT, listOf(name, link).filter { it.isNotBlank() }.joinToString("\n"))
    }
    context.startActivity(Intent.createChooser(send, context.getString(R.string.title_share)))
}

/**
 * Turns milliseconds into minutes and seconds without an hours field, so minutes keep counting
 * past 59. For example, 3725000 ms is 3725 s, which shows as "62:05".
 */
private fun formatPosition(positionMs: Long): String {
    val seconds = positionMs / 1_000
    return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60)
}
