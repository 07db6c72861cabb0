/*
 * Builds the app's top-level Compose UI: one navigation host for every screen, placed on
 * television inside an adaptive navigation rail and elsewhere under a floating bottom bar that a
 * swipe can hide, plus the app-update dialogs. HanakoriApp reads a pending deep link and either
 * hands it to the view model to finish external sign-in or navigates to a title or player route.
 * It calls onDeepLinkConsumed only after one of those actions has run. Root-tab switches all use
 * the same popUpTo, saveState and restoreState options, so each tab keeps its own back stack. The
 * update prompt and the download dialog read availableAppUpdate, showAppUpdatePrompt and
 * appUpdateDownloadState from the shared view model. When an in-app download or install is not
 * started, they fall back to openExternalUrl.
 */
package com.example.hanakori

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.adaptive.navigationsuite.NavigationSuiteDefaults
import androidx.compose.material3.adaptive.navigationsuite.NavigationSuiteScaffold
import androidx.compose.material3.adaptive.navigationsuite.NavigationSuiteType
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.example.hanakori.ui.theme.ColorTokens
import java.util.Locale

/**
 * onDeepLinkConsumed runs only after a link has been acted on. A title link with a blank slug, an
 * episode link whose id is not positive, an unknown host or an unparsable URI is left pending for
 * the caller.
 */
@Composable
fun HanakoriApp(
    viewModel: HanakoriViewModel = viewModel(),
    pendingDeepLink: String? = null,
    onDeepLinkConsumed: () -> Unit = {}
) {
    val context = LocalContext.current
    val navController = rememberNavController()
    val isTelevision = rememberIsTelevision()
    val backStackEntry by navController.currentBackStackEntryAsState()
    // Empty until the host has a current back stack entry.
    val currentRoute = backStackEntry?.destination?.route ?: ""
    // Uses a prefix match, so any route that begins with a root destination's route also counts as
    // a root screen and shows the navigation chrome.
    val rootRouteVisible = RootDestination.entries.any { currentRoute.startsWith(it.route) }
    // Kept with rememberSaveable so that a swipe-dismissed bar stays hidden across configuration
    // changes and saved-state restoration.
    val rootChromeDismissed = rememberSaveable { mutableStateOf(false) }
    // On television the dismissed flag is ignored, so the rail shows on every root route.
    // Elsewhere the bar shows on root routes until it is swiped away. For example, a phone on a
    // root route after a swipe gives true && (false || false), which hides the bar.
    val rootChromeVisible = rootRouteVisible && (isTelevision || !rootChromeDismissed.value)

    // Keyed on the route, so exactly one breadcrumb is recorded per route change, not one per
    // recomposition.
    LaunchedEffect(currentRoute) {
        RemoteCrashReporter.breadcrumb("route:$currentRoute")
    }

    LaunchedEffect(rootRouteVisible) {
        // Leaving the root routes clears the dismissal, so the bar reappears the next time the
        // user returns to a tab.
        if (!rootRouteVisible) rootChromeDismissed.value = false
    }

    // Handle a pending deep link: auth callbacks first, then title and episode links.
    LaunchedEffect(pendingDeepLink) {
        val link = pendingDeepLink ?: ""
        // The link counts as an auth callback if it has either known auth prefix or if this parser
        // returns a non-null result for it.
        val authCallback = parseMobileAuthCallback(link, "", "")
        if (link.startsWith(MOBILE_AUTH_APP_LINK) ||
            link.startsWith("hanakori://auth/complete") ||
            authCallback != null
        ) {
            // The callback pops the sign-in screen only when it is still the current destination,
            // so it never pops an unrelated screen.
            viewModel.completeExternalAuth(link, {
                if (navController.currentDestination?.route == AUTH_ROUTE) navController.navigateUp()
            })
            // The link is consumed right after it is handed over, without waiting for the
            // completion callback.
            onDeepLinkConsumed()
        } else if (link.startsWith("hanakori://")) {
            // If parsing throws, the effect ends early and the link stays pending.
            val uri = runCatching { Uri.parse(link) }.getOrNull() ?: return@LaunchedEffect
            when (uri.host) {
                "title" -> {
                    val slug = uri.pathSegments.firstOrNull().orEmpty()
                    if (slug.isNotBlank()) {
                        navController.navigate("$TITLE_ROUTE/$slug")
                        onDeepLinkConsumed()
                    }
                }
                "episode" -> {
                    val id = uri.pathSegments.firstOrNull()?.toIntOrNull() ?: 0
                    if (id > 0) {
                        navController.navigate("$PLAYER_ROUTE/$id")
                        onDeepLinkConsumed()
                    }
                }
            }
        }
    }

    // Both layouts below start from this shared full-size modifier.
    val modifier = Modifier.fillMaxSize()
    // Each device keeps one layout for root and other routes, and only the chrome in it comes and
    // goes, so the host is never built anew: saved screen state survives and transitions run.
    if (isTelevision) {
        // The suite items scope is not composable, so the focus modifiers are built up front.
        val railItemModifiers = RootDestination.entries.map {
            Modifier.tvFocusHighlight(RoundedCornerShape(20.dp), 1.08f)
        }
        Box(
            modifier = modifier.swipeDismissFromBottomInAnyDirection(false) {
                rootChromeDismissed.value = true
            }
        ) {
            NavigationSuiteScaffold(
                navigationSuiteItems = {
                    RootDestination.entries.forEachIndexed { index, destination ->
                        item(
                            selected = currentRoute.startsWith(destination.route),
                            onClick = {
                                navController.navigate(destination.route) {
                                    // Popping to the start destination with saveState, then
                                    // restoring state, switches tabs without piling up copies.
                                    // Each tab's own stack is saved and brought back, and
                                    // launchSingleTop avoids a duplicate when the current tab is
                                    // reselected.
                                    popUpTo(navController.graph.findStartDestination().id) {
                                        saveState = true
                                    }
                                    launchSingleTop = true
                                    restoreState = true
                                }
                            },
                            icon = { Icon(destination.icon, contentDescription = null) },
                            label = { Text(stringResource(destination.labelRes)) },
                            modifier = railItemModifiers[index]
                        )
                    }
                },
                layoutType = if (rootChromeVisible) NavigationSuiteType.NavigationRail else NavigationSuiteType.None,
                navigationSuiteColors = NavigationSuiteDefaults.colors(
                    navigationBarContainerColor = ColorTokens.surfaceLiftHigh.copy(alpha = 0.98f),
                    navigationRailContainerColor = ColorTokens.surfaceLiftHigh.copy(alpha = 0.98f),
                    navigationDrawerContainerColor = ColorTokens.surfaceLiftHigh.copy(alpha = 0.98f)
                ),
                containerColor = Color.Transparent
            ) {
                AppBackdrop {
                    HanakoriNavHost(navController = navController, viewModel = viewModel)
                }
            }
        }
    } else {
        Box(
            modifier = modifier.swipeDismissFromBottomInAnyDirection(rootChromeVisible) {
                rootChromeDismissed.value = true
            }
        ) {
            AppBackdrop {
                HanakoriNavHost(
                    navController = navController,
                    viewModel = viewModel,
                    modifier = if (rootChromeVisible) Modifier.padding(bottom = 88.dp) else Modifier
                )
            }
            // The bar is placed after the host in the same Box, so it draws on top and is pinned
            // to the bottom edge.
            if (rootChromeVisible) ModernRootNavigationBar(
                currentRoute = currentRoute,
                onNavigate = { route ->
                    navController.navigate(route) {
                        popUpTo(navController.graph.findStartDestination().id) { saveState = true }
                        launchSingleTop = true
                        restoreState = true
                    }
                },
                modifier = Modifier.align(Alignment.BottomCenter)
            )
        }
    }

    val availableAppUpdate = viewModel.availableAppUpdate
    // Remembered per view model, so the dialog callbacks keep the same instance across
    // recompositions.
    val dismissAppUpdatePrompt = remember(viewModel) { DismissAppUpdatePromptReference(viewModel) }
    // Both a known update and the prompt flag are needed for the dialog to show.
    if (availableAppUpdate != null && viewModel.showAppUpdatePrompt) {
        AlertDialog(
            onDismissRequest = {
                if (!availableAppUpdate.force) {
                    dismissAppUpdatePrompt()
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        if (!viewModel.startAppUpdateDownload(availableAppUpdate)) {
                            openExternalUrl(context, availableAppUpdate.downloadUrl)
                            viewModel.markAppUpdatePromptShown()
                        }
                    },
                    modifier = Modifier.tvFocusHighlight(RoundedCornerShape(16.dp))
                ) {
                    updateDialogDownloadButtonText()
                }
            },
            dismissButton = {
                if (!availableAppUpdate.force) {
                    TextButton(
                        onClick = { dismissAppUpdatePrompt() },
                        modifier = Modifier.tvFocusHighlight(RoundedCornerShape(16.dp))
                    ) {
                        updateDialogLaterButtonText()
                    }
                }
            },
            title = updateDialogTitleText,
            text = {
                Text(
                    buildString {
                        append(
                            context.getString(
                                R.string.update_dialog_body,
                                availableAppUpdate.fileName,
                                viewModel.appVersionName
                            )
                        )
                        // Release notes are added after a blank line only when they contain text.
                        if (availableAppUpdate.body.isNotBlank()) {
                            append("\n\n")
                            append(availableAppUpdate.body)
                        }
                    }
                )
            }
        )
    }

    val appUpdateDownloadState = viewModel.appUpdateDownloadState
    // Shown for every status except Idle, so clearing the state back to Idle is what closes this
    // dialog.
    if (appUpdateDownloadState.status != AppUpdateDownloadStatus.Idle) {
        AppUpdateDownloadDialog(
            state = appUpdateDownloadState,
            onInstall = {
                if (!viewModel.openDownloadedAppUpdateInstaller(context)) {
                    // If the installer cannot be opened, the download page opens instead. A
                    // missing update gives an empty URL, which openExternalUrl rejects.
                    openExternalUrl(context, appUpdateDownloadState.update?.downloadUrl.orEmpty())
                }
            },
            onDismiss = { viewModel.clearAppUpdateDownloadState() },
            onOpenExternal = {
                openExternalUrl(context, appUpdateDownloadState.update?.downloadUrl.orEmpty())
                viewModel.clearAppUpdateDownloadState()
            }
        )
    }
}

@Composable
private fun AppUpdateDownloadDialog(
    state: AppUpdateDownloadState,
    onInstall: () -> Unit,
    onDismiss: () -> Unit,
    onOpenExternal: () -> Unit
) {
    val update = state.update
    // A missing update and a blank file name both fall back to a fixed APK name for display.
    val fileName = update?.fileName.orEmpty().ifBlank { "hanakori-update.apk" }
    val progress = state.progressFraction
    val isDownloading = state.status == AppUpdateDownloadStatus.Downloading
    val title = when (state.status) {
        AppUpdateDownloadStatus.Downloading -> stringResource(R.string.update_download_title)
        AppUpdateDownloadStatus.ReadyToInstall -> stringResource(R.string.update_download_ready_title)
        AppUpdateDownloadStatus.Failed -> stringResource(R.string.update_download_failed_title)
        // The caller never passes Idle, but the when must be exhaustive.
        AppUpdateDownloadStatus.Idle -> ""
    }
    // Dismissal is blocked while a download runs and for any forced update. For example, Failed
    // with force = true leaves only the open-external button.
    val dismissAllowed = !isDownloading && (update == null || !update.force)
    AlertDialog(
        onDismissRequest = {
            if (dismissAllowed) onDismiss()
        },
        confirmButton = {
            when (state.status) {
                AppUpdateDownloadStatus.Downloading -> {
                    // A disabled button keeps the dialog layout stable while the download runs.
                    TextButton(onClick = {}, enabled = false) {
                        updateDownloadingButtonText()
                    }
                }
                AppUpdateDownloadStatus.ReadyToInstall -> {
                    TextButton(
                        onClick = onInstall,
                        modifier = Modifier.tvFocusHighlight(RoundedCornerShape(16.dp))
                    ) {
                        updateInstallButtonText()
                    }
                }
                AppUpdateDownloadStatus.Failed -> {
                    TextButton(
                        onClick = onOpenExternal,
                        modifier = Modifier.tvFocusHighlight(RoundedCornerShape(16.dp))
                    ) {
                        updateOpenExternalButtonText()
                    }
                }
                AppUpdateDownloadStatus.Idle -> Unit
            }
        },
        dismissButton = {
            if (dismissAllowed) {
                TextButton(
                    onClick = onDismiss,
                    modifier = Modifier.tvFocusHighlight(RoundedCornerShape(16.dp))
                ) {
                    updateCloseButtonText()
                }
            }
        },
        title = { Text(title) },
        text = {
            Column {
                when (state.status) {
                    AppUpdateDownloadStatus.Downloading -> {
                        Text(stringResource(R.string.update_download_file, fileName))
                        Box(Modifier.height(14.dp))
                        // The progress bar is determinate only when the total size is known.
                        // Otherwise an indeterminate bar and the downloaded byte count are shown.
                        if (state.totalBytes > 0L) {
                            LinearProgressIndicator(
                                progress = { progress },
                                modifier = Modifier.fillMaxWidth()
                            )
                            Box(Modifier.height(8.dp))
                            // The percentage is truncated and then clamped. For example, a
                            // fraction of 0.437 shows 43, and any out-of-range fraction is held
                            // between 0 and 100.
                            Text(
                                stringResource(
                                    R.string.update_download_progress,
                                    formatUpdateBytes(state.bytesDownloaded),
                                    formatUpdateBytes(state.totalBytes),
                                    (progress * 100).toInt().coerceIn(0, 100)
                                )
                            )
                        } else {
                            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                            Box(Modifier.height(8.dp))
                            Text(
                                stringResource(
                                    R.string.update_download_progress_unknown,
                                    formatUpdateBytes(state.bytesDownloaded)
                                )
                            )
                        }
                    }
                    AppUpdateDownloadStatus.ReadyToInstall -> {
                        Text(stringResource(R.string.update_download_ready_body, fileName))
                    }
                    AppUpdateDownloadStatus.Failed -> {
                        Text(
                            if (state.errorMessage.isBlank()) {
                                stringResource(R.string.update_download_failed_body)
                            } else {
                                state.errorMessage
                            }
                        )
                    }
                    AppUpdateDownloadStatus.Idle -> Unit
                }
            }
        }
    )
}

/**
 * Formats a byte count with a base-1024 unit. For example, 500 gives "500 Б" and 1536 gives "1.5
 * КБ".
 */
private fun formatUpdateBytes(bytes: Long): String {
    // Negative counts are shown as zero.
    val safe = bytes.coerceAtLeast(0L).toDouble()
    val units = listOf("Б", "КБ", "МБ", "ГБ")
    var value = safe
    var unitIndex = 0
    // Division stops at the last unit, so very large sizes stay in it. For example, 5 × 1024⁴
    // bytes gives "5120.0 ГБ".
    while (value >= 1024.0 && unitIndex < units.lastIndex) {
        value /= 1024.0
        unitIndex += 1
    }
    // Whole bytes print without decimals. Larger units use one decimal with Locale.US, so the
    // separator is always a dot.
    return if (unitIndex == 0) {
        "${value.toLong()} ${units[unitIndex]}"
    } else {
        "%.1f %s".format(Locale.US, value, units[unitIndex])
    }
}

@Composable
private fun ModernRootNavigationBar(
    currentRoute: String,
    onNavigate: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    // The bar floats above the system navigation bar inset, with 12dp side margins and rounded
    // ends.
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .navigationBarsPadding()
            .padding(horizontal = 12.dp, vertical = 8.dp),
        shape = RoundedCornerShape(28.dp),
        color = ColorTokens.surfaceLiftHigh.copy(alpha = 0.82f),
        tonalElevation = 0.dp,
        shadowElevation = 0.dp,
        border = BorderStroke(1.dp, ColorTokens.cardBorder.copy(alpha = 0.24f))
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(68.dp)
                .padding(horizontal = 6.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Each item gets weight 1, so every destination takes an equal share of the row width.
            RootDestination.entries.forEach { destination ->
                ModernRootNavigationItem(
                    destination = destination,
                    selected = currentRoute.startsWith(destination.route),
                    onClick = { onNavigate(destination.route) },
                    modifier = Modifier.weight(1f)
                )
            }
        }
    }
}

@Composable
private fun ModernRootNavigationItem(
    destination: RootDestination,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The scale and all three colors animate over the same 190ms, so selection changes move in
    // step.
    val scale by animateFloatAsState(
        targetValue = if (selected) 1.04f else 1f,
        animationSpec = tween(durationMillis = 190),
        label = "rootNavScale"
    )
    val iconColor by animateColorAsState(
        targetValue = if (selected) MaterialTheme.colorScheme.primary
        else MaterialTheme.colorScheme.onSurfaceVariant,
        animationSpec = tween(durationMillis = 190),
        label = "rootNavIconTint"
    )
    val labelColor by animateColorAsState(
        targetValue = if (selected) MaterialTheme.colorScheme.primary
        else MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.82f),
        animationSpec = tween(durationMillis = 190),
        label = "rootNavLabelTint"
    )
    val indicatorColor by animateColorAsState(
        targetValue = if (selected) ColorTokens.surface.copy(alpha = 0.7f) else Color.Transparent,
        animationSpec = tween(durationMillis = 190),
        label = "rootNavBackground"
    )
    Surface(
        modifier = modifier
            .height(56.dp)
            .graphicsLayer {
                // Scaling in the graphics layer enlarges only the drawing, not the measured size,
                // so the selected item does not push its neighbours.
                scaleX = scale
                scaleY = scale
            }
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = onClick
            ),
        shape = RoundedCornerShape(22.dp),
        color = indicatorColor
    ) {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Icon(
                imageVector = destination.icon,
                contentDescription = null,
                tint = iconColor,
                modifier = Modifier.size(if (selected) 24.dp else 22.dp)
            )
            Text(
                text = stringResource(destination.labelRes),
                color = labelColor,
                maxLines = 1,
                style = MaterialTheme.typography.labelMedium.copy(
                    fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium
                )
            )
        }
    }
}

@Composable
private fun HanakoriNavHost(
    navController: NavHostController,
    viewModel: HanakoriViewModel,
    modifier: Modifier = Modifier
) {
    // Every screen shares the one view model passed in, rather than each screen getting its own.
    NavHost(
        navController = navController,
        startDestination = CATALOG_ROUTE,
        modifier = modifier.fillMaxSize()
    ) {
        composable(CATALOG_ROUTE) {
            CatalogScreen(
                viewModel = viewModel,
                onTitleClick = { slug -> navController.navigate("$TITLE_ROUTE/$slug") }
            )
        }
        composable(FAVORITES_ROUTE) {
            FavoritesScreen(
                viewModel = viewModel,
                onTitleClick = { slug -> navController.navigate("$TITLE_ROUTE/$slug") },
                onBrowse = { navController.navigateToRootDestination(CATALOG_ROUTE) }
            )
        }
        composable(PROFILE_ROUTE) {
            ProfileScreen(
                viewModel = viewModel,
                onSignIn = { navController.navigate(AUTH_ROUTE) }
            )
        }
        composable(SETTINGS_ROUTE) {
            SettingsScreen(viewModel = viewModel)
        }
        composable(AUTH_ROUTE) {
            AuthScreen(
                viewModel = viewModel,
                onBack = { navController.navigateUp() },
                onDone = { navController.navigateUp() }
            )
        }
        // A missing slug argument becomes an empty string, which is passed on to TitleScreen as
        // is.
        composable("$TITLE_ROUTE/{slug}") { backStackEntry ->
            val slug = backStackEntry.arguments?.getString("slug").orEmpty()
            TitleScreen(
                slug = slug,
                viewModel = viewModel,
                onBack = { navController.navigateUp() },
                onSignIn = { navController.navigate(AUTH_ROUTE) },
                onWatch = { navController.navigate("$WATCH_ROUTE/$slug") },
                onPlay = { episodeId -> navController.navigate("$PLAYER_ROUTE/$episodeId") }
            )
        }
        composable("$WATCH_ROUTE/{slug}") { backStackEntry ->
            val slug = backStackEntry.arguments?.getString("slug").orEmpty()
            PlaybackSelectionScreen(
                slug = slug,
                viewModel = viewModel,
                onBack = { navController.navigateUp() },
                onPlay = { episodeId -> navController.navigate("$PLAYER_ROUTE/$episodeId") }
            )
        }
        composable("$PLAYER_ROUTE/{episodeId}") { backStackEntry ->
            val episodeId = backStackEntry.arguments?.getString("episodeId")?.toIntOrNull() ?: 0
            PlayerScreen(
                episodeId = episodeId,
                viewModel = viewModel,
                onBack = { navController.navigateUp() },
                onTitleClick = { titleSlug -> navController.closePlayerToTitle(titleSlug) },
                onPlay = { nextEpisodeId -> navController.navigate("$PLAYER_ROUTE/$nextEpisodeId") }
            )
        }
    }
}

/**
 * A blank slug just goes up one level.
 */
private fun NavHostController.closePlayerToTitle(titleSlug: String) {
    if (titleSlug.isBlank()) {
        navigateUp()
        return
    }
    val titleRoute = "$TITLE_ROUTE/$titleSlug"
    // If a matching title entry is already on the back stack, popping back to it is enough and
    // nothing new is pushed.
    if (popBackStack(titleRoute, inclusive = false)) return
    // Drop stacked player entries before opening the title.
    while (currentDestination?.route == "$PLAYER_ROUTE/{episodeId}" && popBackStack()) {
        Unit
    }
    // launchSingleTop avoids a second copy if the title is already on top.
    navigate(titleRoute) { launchSingleTop = true }
}

/**
 * Uses the same options as the bar and the rail, so a tab reached from inside a screen keeps and
 * restores its saved state the same way.
 */
private fun NavHostController.navigateToRootDestination(route: String) {
    navigate(route) {
        popUpTo(graph.findStartDestination().id) { saveState = true }
        launchSingleTop = true
        restoreState = true
    }
}

@Composable
private fun AppBackdrop(content: @Composable () -> Unit) {
    // The three-stop vertical gradient is drawn behind the host on both layouts, which is why the
    // television scaffold's container is transparent.
    Box(
        modifier = Modifier.fillMaxSize().background(
            Brush.verticalGradient(
                listOf(Color(0xFF050D18), Color(0xFF07101C), Color(0xFF091522))
            )
        )
    ) {
        content()
    }
}

/**
 * Returns true only when an activity was started.
 */
fun openExternalUrl(context: Context, url: String): Boolean {
    // Surrounding whitespace is trimmed, and a blank URL is rejected before any intent is built.
    val target = url.trim()
    if (target.isBlank()) return false
    return try {
        val intent = Intent(
            Intent.ACTION_VIEW,
            Uri.parse(target)
        ).apply {
            // BROWSABLE limits the match to activities that accept links opened from a browser.
            addCategory(Intent.CATEGORY_BROWSABLE)
        }
        context.startActivity(intent)
        true
    } catch (_: ActivityNotFoundException) {
        false
    }
}

/**
 * Route names are used as whole routes and as prefixes for parameterized routes such as
 * "title/{slug}". The deep link hosts "title" and "episode" map onto TITLE_ROUTE and PLAYER_ROUTE.
 */
const val CATALOG_ROUTE = "catalog"
const val FAVORITES_ROUTE = "favorites"
const val PROFILE_ROUTE = "profile"
const val SETTINGS_ROUTE = "settings"
const val AUTH_ROUTE = "auth"
const val TITLE_ROUTE = "title"
const val WATCH_ROUTE = "watch"
const val PLAYER_ROUTE = "player"
