/*
 * Builds the catalog screen: a top bar with refresh, tabs for the content kinds the view model
 * enables, a tappable search bar, and an area that follows catalogState. When data is present, one
 * LazyVerticalGrid stacks the home sections, the sort and filter controls, an optional filter
 * panel, the chosen-filter chips and the title cards. Every part reads HanakoriViewModel and sends
 * changes back through its methods. Search state lives in CatalogScreen. The open sheet or dialog
 * edits the view model's query as the user types, so cancelling puts back the query saved at
 * opening, and submitting refreshes the catalog.
 */
package com.example.hanakori

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.ExpandMore
import androidx.compose.material.icons.rounded.FilterList
import androidx.compose.material.icons.automirrored.rounded.Sort
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.InputChip
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.material3.rememberModalBottomSheetState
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import com.example.hanakori.data.CatalogResponse
import com.example.hanakori.data.HomeResponse
import com.example.hanakori.data.TitleSummary
import com.example.hanakori.ui.theme.ColorTokens

// The catalog tabs, in the order the server lists kinds; labels are Russian literals like
// FavoritesSortOption's.
private val catalogKinds = listOf("donghua" to "Дунхуа", "anime" to "Аниме")

// The group types that hold one value at a time, as applyCatalogFilterChip treats them.
private val singleChoiceFilterTypes = setOf("select", "boolean", "range")

/**
 * Holds the search and filter-panel flags with rememberSaveable, so they survive recreation of the
 * activity. The catalog body is picked from catalogState on each recomposition. The search sheet
 * or dialog is composed after the main column and only while searchOpen is true.
 */
@Composable
fun CatalogScreen(
    viewModel: HanakoriViewModel,
    onTitleClick: (String) -> Unit,
) {
    // Decides two things below: whether search opens as a dialog or as a bottom sheet, and which
    // hint text the search bar shows.
    val isTelevision = rememberIsTelevision()
    // Keyed on the view model, so the same action object is passed to each onClick while the view
    // model stays the same; a new view model gets a new one.
    val refreshCatalog = remember(viewModel) { CatalogRefreshAction(viewModel) }
    val refreshHome = remember(viewModel) { RefreshHomeAction(viewModel) }
    // True from a tap on the search bar until cancel or submit sets it back to false.
    var searchOpen by rememberSaveable { mutableStateOf(false) }
    // The query as it was when search opened, restored when the entry is cancelled.
    var queryBeforeSearch by rememberSaveable { mutableStateOf("") }
    // Kept here, above the loading state, so a reload keeps the filter panel and the scroll position.
    var filtersOpen by rememberSaveable { mutableStateOf(false) }
    // rememberLazyGridState saves its first visible index and offset through rememberSaveable, so
    // the scroll position also survives recreation.
    val gridState = rememberLazyGridState()

    // Runs refreshHome once when the screen enters composition, and again only if a different view
    // model is passed; plain recompositions do not reload. This starts no catalog load.
    LaunchedEffect(viewModel) { refreshHome() }

    // The backdrop is no Surface, so the screen sets the content color its texts inherit.
    CompositionLocalProvider(LocalContentColor provides MaterialTheme.colorScheme.onBackground) {
        Column(Modifier.fillMaxSize()) {
            // The container is transparent so the backdrop behind the screen shows through the
            // bar.
            CenterAlignedTopAppBar(
                title = appNameTitle,
                actions = {
                    IconButton(
                        onClick = refreshCatalog,
                        modifier = Modifier.tvFocusHighlight(RoundedCornerShape(50)),
                        content = refreshIcon,
                    )
                },
                colors = TopAppBarDefaults.centerAlignedTopAppBarColors(containerColor = Color.Transparent),
            )
            // The "donghua" kind is kept by getShowDonghuaTab, and any other kind is kept by
            // getShowAnimeTab. For example, if only the anime tab is enabled, kinds becomes
            // [anime].
            val kinds = catalogKinds.filter { (kind, _) ->
                if (kind == "donghua") viewModel.getShowDonghuaTab() else viewModel.getShowAnimeTab()
            }
            // With both tabs disabled, no tab row is drawn and the catalog keeps whatever kind the
            // view model already holds.
            if (kinds.isNotEmpty()) {
                // indexOfFirst gives -1 when the current kind is not among the visible tabs, and
                // coerceAtLeast(0) turns that into the first tab. For example, with donghua hidden
                // and catalogContentKind "donghua", the indicator sits on index 0 (anime), while
                // each Tab's own selected flag stays false.
                PrimaryTabRow(
                    selectedTabIndex = kinds.indexOfFirst { it.first == viewModel.catalogContentKind }.coerceAtLeast(0),
                    containerColor = Color.Transparent,
                ) {
                    // A tab tap only calls selectContentKind; reloading for the new kind is left
                    // to the view model.
                    kinds.forEach { (kind, label) ->
                        Tab(
                            selected = viewModel.catalogContentKind == kind,
                            onClick = { viewModel.selectContentKind(kind) },
                            text = { Text(label) },
                            modifier = Modifier.tvFocusHighlight(RoundedCornerShape(12.dp)),
                        )
                    }
                }
            }
            // The bar only displays the query and does not edit it. On tap it saves the current
            // query as queryBeforeSearch before opening search, and cancel later restores that
            // value.
            CatalogSearchBar(
                query = viewModel.catalogQuery,
                isTelevision = isTelevision,
                onClick = {
                    queryBeforeSearch = viewModel.catalogQuery
                    searchOpen = true
                },
            )
            // Data shows the grid inside pull-to-refresh, Error shows a message with a retry, and
            // Idle or Loading shows a centred spinner. The pull gesture calls refreshCatalog with
            // showLoading = false, and its indicator follows catalogRefreshing.
            when (val state = viewModel.catalogState) {
                is AsyncState.Data -> PullToRefreshBox(
                    isRefreshing = viewModel.catalogRefreshing,
                    onRefresh = { viewModel.refreshCatalog(showLoading = false) },
                    modifier = Modifier.fillMaxSize(),
                ) {
                    // filtersOpen and its toggle are passed down, so the panel's open state
                    // belongs to CatalogScreen and not to the grid.
                    CatalogGrid(
                        viewModel = viewModel,
                        response = state.value,
                        gridState = gridState,
                        filtersOpen = filtersOpen,
                        onToggleFilters = { filtersOpen = !filtersOpen },
                        onTitleClick = onTitleClick,
                    )
                }
                is AsyncState.Error -> Column(
                    modifier = Modifier.fillMaxSize(),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center,
                ) {
                    // Both texts come from string resources; the error's own message is not shown
                    // here.
                    EmptyPane(
                        title = stringResource(R.string.catalog_unavailable_title),
                        message = stringResource(R.string.error_load_data),
                    )
                    // Retries through the same action object as the top bar's refresh button.
                    Button(
                        onClick = refreshCatalog,
                        modifier = Modifier.tvFocusHighlight(RoundedCornerShape(50)),
                    ) {
                        Text(stringResource(R.string.common_repeat))
                    }
                }
                // Idle has no screen of its own and shows the same spinner as Loading.
                AsyncState.Idle, AsyncState.Loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
            }
        }
    }

    // Both callbacks close search. Only cancel touches the query, and only submit reloads.
    if (searchOpen) {
        // The query was changed live while typing, so cancel writes back the value saved when
        // search opened. For example, opening at "naruto", typing "one", then dismissing leaves
        // the query at "naruto".
        val cancel = {
            viewModel.updateQuery(queryBeforeSearch)
            searchOpen = false
        }
        // Keeps the edited query and closes search before asking for a catalog refresh through the
        // shared action. queryBeforeSearch is left stale, but the next opening overwrites it.
        val submit = {
            searchOpen = false
            refreshCatalog()
        }
        // Television gets an AlertDialog; other devices get a modal bottom sheet with the same
        // submit and cancel callbacks.
        if (isTelevision) {
            TvSearchDialog(viewModel = viewModel, onSubmit = submit, onCancel = cancel)
        } else {
            PhoneSearchSheet(viewModel = viewModel, onSubmit = submit, onCancel = cancel)
        }
    }
}

/**
 * The whole rounded surface is one click target, labelled for accessibility with the open-search
 * string; typing happens only in the sheet or dialog.
 */
@Composable
private fun CatalogSearchBar(query: String, isTelevision: Boolean, onClick: () -> Unit) {
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp)
            .tvFocusHighlight(RoundedCornerShape(24.dp), 1.02f)
            .clickable(onClickLabel = stringResource(R.string.common_open_search), onClick = onClick),
        shape = RoundedCornerShape(24.dp),
        color = ColorTokens.surface,
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            searchLeadingIcon()
            // A blank query (empty or only spaces) shows a hint instead: the TV hint on
            // television, the generic search text elsewhere. The hint is drawn in onSurfaceVariant
            // so it reads as a placeholder.
            Text(
                text = query.ifBlank {
                    stringResource(if (isTelevision) R.string.catalog_tv_search_hint else R.string.common_search)
                },
                color = if (query.isBlank()) MaterialTheme.colorScheme.onSurfaceVariant else MaterialTheme.colorScheme.onSurface,
                maxLines = 1,
            )
        }
    }
}

/**
 * Home sections and the catalog share this one grid, so they scroll as a single list and use a
 * single LazyGridState. Header-like items take the whole row through fullLine, and each title
 * takes one cell. All items use fixed string keys or title slugs, and a lazy grid requires every
 * key to be unique.
 */
@Composable
private fun CatalogGrid(
    viewModel: HanakoriViewModel,
    response: CatalogResponse,
    gridState: LazyGridState,
    filtersOpen: Boolean,
    onToggleFilters: () -> Unit,
    onTitleClick: (String) -> Unit,
) {
    val titles = response.titles
    // Rebuilt only when titles, response or onTitleClick change, so recompositions triggered by
    // other state reuse the same content object.
    val itemContent = remember(titles, response, onTitleClick) { CatalogItemContent(titles, response, onTitleClick) }
    // maxLineSpan is the current column count, so these items fill a full row whatever the number
    // of columns.
    val fullLine: (LazyGridItemSpanScope) -> GridItemSpan = { GridItemSpan(it.maxLineSpan) }
    // Adaptive fits as many columns of at least 140dp as the width allows. For example, a 600dp
    // width minus 24dp of horizontal padding leaves 576dp, and 576 / 140 gives 4 columns of 144dp.
    LazyVerticalGrid(
        columns = GridCells.Adaptive(140.dp),
        state = gridState,
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
    ) {
        // Home items come first, so the catalog controls sit below them in the same scroll.
        homeSections(viewModel = viewModel, onTitleClick = onTitleClick)
        // Home keys start with "home:" and catalog keys with "catalog:", which keeps the two sets
        // of fixed items apart.
        item(key = "catalog:controls", span = fullLine) {
            CatalogControls(
                viewModel = viewModel,
                response = response,
                filtersOpen = filtersOpen,
                onToggleFilters = onToggleFilters,
            )
        }
        // One full-width item per filter group, only while the panel is open. Each key includes
        // the group slug, so group slugs must be unique within a response.
        if (filtersOpen) {
            response.filters.forEach { group ->
                item(key = "catalog:filter:${group.slug}", span = fullLine) {
                    Column(Modifier.padding(vertical = 4.dp)) {
                        Text(group.name, style = MaterialTheme.typography.labelLarge, modifier = Modifier.padding(horizontal = 4.dp))
                        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // Options are laid out by index with no keys, so a chip's identity
                            // follows its position in the list.
                            items(group.options.size) { index ->
                                val option = group.options[index]
                                // The selected look comes from the server's option.selected, not
                                // from local state. A tap reports the group and option slugs.
                                // isSingleChoice is true only for the types "select", "boolean"
                                // and "range"; any other type counts as multi-choice.
                                FilterChip(
                                    selected = option.selected,
                                    onClick = {
                                        viewModel.toggleFilter(
                                            groupSlug = group.slug,
                                            optionSlug = option.slug,
                                            isSingleChoice = group.type in singleChoiceFilterTypes,
                                        )
                                    },
                                    label = {
                                        Row {
                                            // The name is followed by the option's count, which
                                            // has a leading space and a muted color. For example,
                                            // name "Action" with count 12 reads "Action 12".
                                            Text(option.name)
                                            Text(
                                                text = " ${option.count}",
                                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                            )
                                        }
                                    },
                                    modifier = Modifier.tvFocusHighlight(RoundedCornerShape(8.dp)),
                                )
                            }
                        }
                    }
                }
            }
        }
        // This row appears only when the response lists chosen filters, whether or not the filter
        // panel is open.
        if (response.selectedFilterChips.isNotEmpty()) {
            item(key = "catalog:selected", span = fullLine) {
                // Remembered inside the item, so it is created when this row first composes and
                // dropped when the row leaves composition.
                val removeChip = remember(viewModel) { CatalogChipRemover(viewModel) }
                Column(Modifier.padding(vertical = 4.dp)) {
                    Text(
                        text = stringResource(R.string.catalog_selected_filters_title),
                        style = MaterialTheme.typography.labelLarge,
                        modifier = Modifier.padding(horizontal = 4.dp),
                    )
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        items(response.selectedFilterChips.size) { index ->
                            val chip = response.selectedFilterChips[index]
                            // The chip has two separate targets: tapping the body calls
                            // applyCatalogFilterChip(chip), and the small close icon calls
                            // removeChip(chip). The label joins the category and value as
                            // "Category: Value".
                            InputChip(
                                selected = true,
                                onClick = { viewModel.applyCatalogFilterChip(chip) },
                                label = { Text("${chip.categoryName}: ${chip.valueName}") },
                                trailingIcon = {
                                    Icon(
                                        imageVector = Icons.Rounded.Close,
                                        contentDescription = stringResource(R.string.common_reset),
                                        modifier = Modifier
                                            .size(18.dp)
                                            .clickable { removeChip(chip) },
                                    )
                                },
                                modifier = Modifier.tvFocusHighlight(RoundedCornerShape(8.dp)),
                            )
                        }
                    }
                }
            }
        }
        // An empty title list gives one full-width placeholder instead of title cells, while the
        // home sections and controls above stay in place.
        if (titles.isEmpty()) {
            item(key = "catalog:empty", span = fullLine, content = catalogEmptyItem)
        } else {
            // Each title is keyed by its slug, so slugs must be unique in the list. Each title
            // takes exactly one cell, and every title gets the same null content type, so any
            // title cell can be reused for any other.
            items(
                count = titles.size,
                key = CatalogItemKeyAt({ (it as TitleSummary).slug }, titles),
                span = CatalogItemSpanAt({ _, _ -> GridItemSpan(1) }, titles),
                contentType = CatalogItemContentTypeAt(CatalogNullContentType, titles),
                itemContent = { itemContent(this, it) },
            )
        }
    }
}

/**
 * Reads the sort options and result count straight from the response. It owns only the open state
 * of the sort menu and leaves every change to the view model.
 */
@Composable
private fun CatalogControls(
    viewModel: HanakoriViewModel,
    response: CatalogResponse,
    filtersOpen: Boolean,
    onToggleFilters: () -> Unit,
) {
    val updateSort = remember(viewModel) { CatalogSortUpdater(viewModel) }
    // Uses plain remember, unlike the screen's filtersOpen, so an open sort menu closes again when
    // the activity is recreated.
    var sortMenuOpen by remember { mutableStateOf(false) }
    Column(Modifier.padding(vertical = 4.dp)) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The Box anchors the DropdownMenu to the sort button, so the menu opens at that
            // button.
            Box {
                TextButton(
                    onClick = { sortMenuOpen = true },
                    modifier = Modifier.tvFocusHighlight(RoundedCornerShape(50)),
                ) {
                    Icon(Icons.AutoMirrored.Rounded.Sort, contentDescription = stringResource(R.string.catalog_sort_title))
                    Spacer(Modifier.size(6.dp))
                    // Shows the label of the first option marked selected. If no option is marked,
                    // it falls back to the generic sort title; if several are marked, the first
                    // one wins.
                    Text(response.sortOptions.firstOrNull { it.selected }?.label ?: stringResource(R.string.catalog_sort_title))
                    Icon(Icons.Rounded.ExpandMore, contentDescription = null)
                }
                DropdownMenu(expanded = sortMenuOpen, onDismissRequest = { sortMenuOpen = false }) {
                    // Each choice closes the menu first, then passes the option's value to the
                    // view model through updateSort.
                    response.sortOptions.forEach { option ->
                        DropdownMenuItem(
                            text = { Text(option.label) },
                            onClick = {
                                sortMenuOpen = false
                                updateSort(option.value)
                            },
                            modifier = Modifier.tvFocusHighlight(RoundedCornerShape(8.dp)),
                        )
                    }
                }
            }
            // Shows whether the filter panel is open and toggles it; it is not itself a filter
            // value.
            FilterChip(
                selected = filtersOpen,
                onClick = onToggleFilters,
                label = { Text(stringResource(R.string.catalog_filters_title)) },
                leadingIcon = { Icon(Icons.Rounded.FilterList, contentDescription = null) },
                modifier = Modifier.tvFocusHighlight(RoundedCornerShape(8.dp)),
            )
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) lets the count take the free width, which pushes the reset button to the
            // row's end.
            Text(
                text = stringResource(R.string.catalog_results_count, response.resultsCount),
                style = MaterialTheme.typography.labelLarge,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.weight(1f).padding(horizontal = 4.dp),
            )
            // Reset appears when any filter is chosen or the query has visible text; a query of
            // only spaces does not count.
            if (viewModel.selectedFilters.isNotEmpty() || viewModel.catalogQuery.isNotBlank()) {
                TextButton(
                    onClick = { viewModel.clearFilters() },
                    modifier = Modifier.tvFocusHighlight(RoundedCornerShape(50)),
                ) {
                    Text(stringResource(R.string.common_reset))
                }
            }
        }
    }
}

/**
 * The home sections above the catalog: nothing while idle or loading, a retry on error.
 */
private fun LazyGridScope.homeSections(
    viewModel: HanakoriViewModel,
    onTitleClick: (String) -> Unit,
) {
    // Same full-row span as CatalogGrid, built here because this extension only receives the grid
    // scope.
    val fullLine: (LazyGridItemSpanScope) -> GridItemSpan = { GridItemSpan(it.maxLineSpan) }
    // Data adds the hero and the sections through homeSectionItems. Error adds one full-width item
    // with the error text and a retry.
    when (val home = viewModel.homeState) {
        is AsyncState.Data -> homeSectionItems(home.value, viewModel, onTitleClick, fullLine)
        is AsyncState.Error -> item(key = "home:error", span = fullLine) {
            // Remembered per composition of the error item and keyed on the view model.
            val retryHome = remember(viewModel) { RefreshHomeRetry(viewModel) }
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                // The error message from homeState is shown as the supporting line beneath the
                // fixed title.
                EmptyPane(message = stringResource(R.string.home_load_error_title), supportingMessage = home.message)
                TextButton(onClick = retryHome, modifier = Modifier.tvFocusHighlight(RoundedCornerShape(50))) {
                    Text(stringResource(R.string.common_repeat))
                }
            }
        }
        // Adds no items, so while home loads the catalog controls are the first row of the grid.
        AsyncState.Idle, AsyncState.Loading -> Unit
    }
}

/**
 * Draws the hero header, then one full-width item per section, each holding a horizontal row of
 * that section's items.
 */
private fun LazyGridScope.homeSectionItems(
    home: HomeResponse,
    viewModel: HanakoriViewModel,
    onTitleClick: (String) -> Unit,
    fullLine: (LazyGridItemSpanScope) -> GridItemSpan,
) {
    // Sections with no items are dropped before anything is drawn.
    val sections = home.sections.filter { it.items.isNotEmpty() }
    // With no non-empty sections, even the hero header is left out.
    if (sections.isEmpty()) return
    item(key = "home:hero", span = fullLine) {
        Column(Modifier.padding(horizontal = 4.dp, vertical = 8.dp)) {
            Text(stringResource(R.string.home_hero_title), style = MaterialTheme.typography.headlineSmall)
            Text(
                text = stringResource(R.string.home_hero_body),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
    // Each section is keyed by "home:" plus its id, so ids must be unique; an id of "hero" would
    // give the same key as the header.
    sections.forEach { section ->
        item(key = "home:${section.id}", span = fullLine) {
            // Rebuilt only when the section's items, the view model or the click callback change.
            val sectionItem = remember(section.items, viewModel, onTitleClick) {
                HomeItemContent(section.items, viewModel, onTitleClick)
            }
            Column(Modifier.padding(vertical = 8.dp)) {
                Text(section.title, style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(horizontal = 4.dp))
                // A blank subtitle takes no space at all.
                if (section.subtitle.isNotBlank()) {
                    Text(
                        text = section.subtitle,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.padding(horizontal = 4.dp),
                    )
                }
                // A horizontal list inside a vertical grid scrolls on its own axis, so the two
                // lists do not compete for the same gestures.
                LazyRow {
                    // The key function is cast to (Int) -> Any without a check; the key it gives
                    // is built from each item's slug.
                    @Suppress("UNCHECKED_CAST")
                    items(
                        count = section.items.size,
                        key = ItemKeyAt({ it.slug }, section.items) as (Int) -> Any,
                        contentType = ContentTypeAt(NullItemContentType, section.items),
                        itemContent = { sectionItem(this, it) },
                    )
                }
            }
        }
    }
}

/**
 * Opens already fully expanded because skipPartiallyExpanded is true. A swipe down or a tap
 * outside calls onCancel, which restores the earlier query, while the keyboard's search key and
 * the done button both call onSubmit.
 */
@Composable
private fun PhoneSearchSheet(
    viewModel: HanakoriViewModel,
    onSubmit: () -> Unit,
    onCancel: () -> Unit,
) {
    ModalBottomSheet(
        onDismissRequest = onCancel,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        dragHandle = queryDragHandle,
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 20.dp).padding(bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Gives the title slot the titleLarge style.
            ProvideTextStyle(MaterialTheme.typography.titleLarge, queryDialogTitle)
            // Each keystroke goes to updateQuery at once, which is why the caller keeps the
            // earlier query for cancel.
            OutlinedTextField(
                value = viewModel.catalogQuery,
                onValueChange = { viewModel.updateQuery(it) },
                label = queryDialogSearchLabel,
                trailingIcon = {
                    if (viewModel.catalogQuery.isNotEmpty()) {
                        // Clear sets the query to an empty string and keeps the sheet open; it is
                        // shown only while the query has text.
                        IconButton(onClick = { viewModel.updateQuery("") }, content = queryClearIcon)
                    }
                },
                singleLine = true,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = { onSubmit() }),
                modifier = Modifier.fillMaxWidth(),
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
            ) {
                // Cancel and done sit at the row's end with 8dp between them.
                TextButton(onClick = onCancel, content = queryDialogCancelLabel)
                Button(onClick = onSubmit, content = queryDialogDoneLabel)
            }
        }
    }
}

/**
 * The same live-edit, submit and cancel flow as the phone sheet, inside an AlertDialog. Dismissing
 * the dialog counts as cancel, and each focusable control carries tvFocusHighlight.
 */
@Composable
private fun TvSearchDialog(
    viewModel: HanakoriViewModel,
    onSubmit: () -> Unit,
    onCancel: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onCancel,
        icon = searchDragHandle,
        title = searchDialogTitle,
        text = {
            OutlinedTextField(
                value = viewModel.catalogQuery,
                onValueChange = { viewModel.updateQuery(it) },
                label = searchHintLabel,
                placeholder = searchPlaceholder,
                leadingIcon = searchLeadingIcon,
                trailingIcon = {
                    if (viewModel.catalogQuery.isNotEmpty()) {
                        // Shown only while the query has text. It empties the query and leaves the
                        // dialog open.
                        IconButton(
                            onClick = { viewModel.updateQuery("") },
                            modifier = Modifier.tvFocusHighlight(RoundedCornerShape(50)),
                            content = searchClearIcon,
                        )
                    }
                },
                singleLine = true,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = { onSubmit() }),
                modifier = Modifier.fillMaxWidth().tvFocusHighlight(RoundedCornerShape(6.dp), 1.02f),
            )
        },
        confirmButton = {
            Button(
                onClick = onSubmit,
                modifier = Modifier.tvFocusHighlight(RoundedCornerShape(50)),
                content = searchDialogConfirmLabel,
            )
        },
        dismissButton = {
            TextButton(
                onClick = onCancel,
                modifier = Modifier.tvFocusHighlight(RoundedCornerShape(50)),
                content = searchDialogCancelLabel,
            )
        },
    )
}
