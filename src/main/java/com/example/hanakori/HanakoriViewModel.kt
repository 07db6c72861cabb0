/*
 * Holds the app's screen state for catalog browsing, title and episode details, favorites, watch
 * progress, sign-in and in-app updates, and exposes it as Compose snapshot state that screens read
 * directly. Construction reads saved preferences into that state. The init block then configures
 * the notification helpers, uploads pending crash reports on the IO dispatcher, and starts the
 * session, catalog and update requests. Public methods change state at once and launch their work
 * in viewModelScope; most network calls go through runApiCall, which turns each result into a Data
 * or Error state. Both sign-in paths, the browser callback and TV pairing, end in
 * applyViewerSession, which syncs favorites and progress from the server.
 */
package com.example.hanakori

import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.FileProvider
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.hanakori.data.AppUpdateInfo
import com.example.hanakori.data.AuthClaimRequest
import com.example.hanakori.data.CatalogResponse
import com.example.hanakori.data.EpisodeDetailResponse
import com.example.hanakori.data.EpisodeScreenshotSaveRequest
import com.example.hanakori.data.HanakoriApiClient
import com.example.hanakori.data.HanakoriApiFactory
import com.example.hanakori.data.HomeResponse
import com.example.hanakori.data.PlaybackProgress
import com.example.hanakori.data.SaveEpisodeProgressRequest
import com.example.hanakori.data.SelectedFilterChip
import com.example.hanakori.data.TitleCommentCreateRequest
import com.example.hanakori.data.TitleDetailResponse
import com.example.hanakori.data.TitleSummary
import com.example.hanakori.data.TvAuthPollRequest
import com.example.hanakori.data.TvAuthStartRequest
import com.example.hanakori.data.TvAuthStartResponse
import com.example.hanakori.data.ViewerSessionResponse
import com.example.hanakori.data.ensureTrailingSlash
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request

class HanakoriViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Properties initialize top to bottom, so prefs and the key names must stay above apiClient
     * and baseUrl, whose initializers call loadBaseUrl and would otherwise run before them.
     */
    private val prefs = application.getSharedPreferences(EpisodeNotificationPrefs.PREFS_NAME, Context.MODE_PRIVATE)
    private val gson = Gson()

    private val baseUrlKey = "base_url"
    /**
     * Shares its key constant with EpisodeNotificationPrefs, and the notification switch keys
     * below come from the notification helpers, so both sides address the same preference entries.
     */
    private val favoritesKey = EpisodeNotificationPrefs.FAVORITES_KEY
    private val progressKey = "watch_progress"
    private val watchedEpisodesKey = "watched_episodes"
    private val selectedDubbingSlugsKey = "selected_dubbing_slugs"
    private val selectedSeasonIdsKey = "selected_season_ids"
    private val dismissedUpdateArtifactKey = "dismissed_update_artifact"
    private val preferredQualityLabelKey = "preferred_quality_label"
    private val preferredQualityHeightKey = "preferred_quality_height"
    private val mobileAuthDeviceIdKey = "mobile_auth_device_id"
    private val mobileAuthNonceKey = "mobile_auth_nonce"
    private val mobileAuthRequestIdKey = "mobile_auth_request_id"
    private val pushNotificationsEnabledKey = EpisodeNotificationPrefs.PUSH_ENABLED_KEY
    private val favoriteEpisodeNotificationsEnabledKey = EpisodeNotificationPrefs.FAVORITES_ENABLED_KEY
    private val newTitleNotificationsEnabledKey = NewTitlePushNotifications.NEW_TITLES_ENABLED_KEY

    /**
     * Replaced wholesale by updateBaseUrl; api is a getter, so callers always reach the current
     * client rather than one captured at construction.
     */
    internal var apiClient: HanakoriApiClient = HanakoriApiFactory.create(application, loadBaseUrl())
    internal val api
        get() = apiClient.api
    /**
     * Holds "tv" on television devices and null elsewhere, and is passed with every source request
     * in fetchEpisodeSources.
     */
    internal val playbackDeviceType: String? =
        if (application.isTelevisionDevice()) DEVICE_TV else null
    /**
     * A per-episode counter sent with each progress save; it lives only in memory, so it restarts
     * at 1 for each new view model.
     */
    private val progressSaveRevisionMap = mutableMapOf<Int, Int>()
    /**
     * Must be declared before appVersionName, whose initializer falls back to this value when the
     * version name is blank.
     */
    private val appVersionCode = currentAppVersionCode(application)
    /**
     * The install time of the running package; checkForAppUpdate offers only builds whose file
     * timestamp is later than this.
     */
    private val appLastUpdateTime = currentAppLastUpdateTime(application)
    val appVersionName = currentAppVersionName(application)

    var baseUrl by mutableStateOf(loadBaseUrl())
        private set
    var viewerSession by mutableStateOf(ViewerSessionResponse())
        private set
    var homeState by mutableStateOf<AsyncState<HomeResponse>>(AsyncState.Idle)
        private set
    /**
     * Starts as Loading rather than Idle because the init block requests the catalog immediately.
     */
    var catalogState by mutableStateOf<AsyncState<CatalogResponse>>(AsyncState.Loading)
        private set
    var catalogRefreshing by mutableStateOf(false)
        private set
    /**
     * Keeps the latest catalog request so that a newer one can cancel it.
     */
    private var catalogRefreshJob: Job? = null
    var catalogQuery by mutableStateOf("")
        private set
    var catalogSort by mutableStateOf("")
        private set
    var selectedFilters by mutableStateOf<Map<String, List<String>>>(emptyMap())
        private set
    var catalogContentKind by mutableStateOf("donghua")
        private set
    /**
     * Backing flags for the two content tabs; the setters below make sure at least one of them
     * stays true.
     */
    private var _showDonghuaTab by mutableStateOf(true)
    private var _showAnimeTab by mutableStateOf(true)
    fun getShowDonghuaTab() = _showDonghuaTab
    fun getShowAnimeTab() = _showAnimeTab
    var favoriteSlugs by mutableStateOf(loadFavorites())
        private set
    var favoritesRefreshing by mutableStateOf(false)
        private set
    /**
     * Holds one entry per title slug with the last played episode and position; every change
     * writes a new map so that Compose sees the write.
     */
    var progressMap by mutableStateOf(loadProgressMap())
        private set
    var watchedEpisodeIds by mutableStateOf(loadWatchedEpisodeIds())
        private set
    var availableAppUpdate by mutableStateOf<AppUpdateInfo?>(null)
        private set
    var showAppUpdatePrompt by mutableStateOf(false)
        private set
    /**
     * Written by the download code as bytes arrive, hence the internal setter.
     */
    var appUpdateDownloadState by mutableStateOf(AppUpdateDownloadState())
        internal set
    private var appUpdateDownloadJob: Job? = null
    var pushNotificationsEnabled by mutableStateOf(loadPushNotificationsEnabled())
        private set
    var favoriteEpisodeNotificationsEnabled by mutableStateOf(loadFavoriteEpisodeNotificationsEnabled())
        private set
    var newTitleNotificationsEnabled by mutableStateOf(loadNewTitleNotificationsEnabled())
        private set
    var tvAuthState by mutableStateOf<AsyncState<TvAuthStartResponse>>(AsyncState.Idle)
        private set
    private var tvAuthPollingJob: Job? = null

    /**
     * Keyed by title slug and by episode id; an entry holding Data makes loadTitle and loadEpisode
     * skip the request unless forced.
     */
    val titleDetails = mutableStateMapOf<String, AsyncState<TitleDetailResponse>>()
    val episodeDetails = mutableStateMapOf<Int, AsyncState<EpisodeDetailResponse>>()
    /**
     * Holds the summaries seen in catalog, detail and favorites responses, keyed by slug;
     * favoriteTitles builds its list only from entries here.
     */
    val titleCache = mutableStateMapOf<String, TitleSummary>()
    /**
     * Holds at most one live polling job per episode; awaitEpisodeSources checks it and
     * cancelEpisodeSourcesPolling removes it.
     */
    internal val episodeSourcePollingJobs = mutableMapOf<Int, Job>()
    /**
     * Per-title dubbing and season choices, read from preferences once here and written back as
     * JSON by persistPlaybackSelections after each change.
     */
    private val selectedDubbingSlugs = loadStringMap(selectedDubbingSlugsKey).toMutableMap()
    private val selectedSeasonIds = loadIntMap(selectedSeasonIdsKey).toMutableMap()

    /**
     * Runs after every property above is set, so configureNotifications sees the loaded switches
     * and refreshAll uses the built client.
     */
    init {
        configureNotifications()
        viewModelScope.launch(Dispatchers.IO) {
            application.uploadPendingCrashReports()
        }
        refreshAll()
    }

    /**
     * The session, catalog and update checks are launched as independent coroutines and may finish
     * in any order.
     */
    fun refreshAll() {
        refreshSession()
        refreshCatalog(showLoading = true)
        checkForAppUpdate()
    }

    /**
     * Sets an empty home response without any request, so home screens leave the Idle state at
     * once.
     */
    fun refreshHome() {
        homeState = AsyncState.Data(HomeResponse())
    }

    fun checkForAppUpdate() {
        viewModelScope.launch {
            runCatching { api.getAppUpdate() }
                .onSuccess { update ->
                    val available = update.available &&
                        update.downloadUrl.isNotBlank() &&
                        update.fileUpdatedAt > 0L &&
                        update.fileUpdatedAt > appLastUpdateTime
                    availableAppUpdate = update.takeIf { available }
                    val dismissedArtifactKey = prefs.getString(dismissedUpdateArtifactKey, "").orEmpty()
                    // The prompt shows when the update is forced or its artifact differs from the
                    // one last dismissed, so dismissing build A still lets build B prompt.
                    showAppUpdatePrompt = available && (update.force || update.artifactKey != dismissedArtifactKey)
                }
                .onFailure {
                    availableAppUpdate = null
                    showAppUpdatePrompt = false
                }
        }
    }

    fun refreshSession(onComplete: (() -> Unit)? = null) {
        viewModelScope.launch {
            refreshSessionTask(onComplete)
        }
    }

    fun completeExternalAuth(
        uriString: String,
        onComplete: (() -> Unit)? = null,
        onError: ((String) -> Unit)? = null,
    ) {
        // The nonce and request id saved by createMobileAuthStartUrl are handed to
        // parseMobileAuthCallback as the expected values. A null claim ends here with the error
        // callback and sends no request.
        val expectedNonce = prefs.getString(mobileAuthNonceKey, "").orEmpty()
        val expectedRequestId = prefs.getString(mobileAuthRequestIdKey, "").orEmpty()
        val claim = parseMobileAuthCallback(uriString, expectedNonce, expectedRequestId)
        if (claim == null) {
            onError?.invoke(getApplication<Application>().getString(R.string.auth_claim_error))
            return
        }
        viewModelScope.launch {
            runCatching {
                // The code goes in the first field for legacy callbacks and in the second
                // otherwise, leaving the other field empty; the stable device id travels with the
                // echoed nonce and request id.
                val request = AuthClaimRequest(
                    if (claim.legacy) claim.code else "",
                    if (!claim.legacy) claim.code else "",
                    mobileAuthDeviceId(),
                    claim.nonce,
                    claim.requestId,
                )
                api.claimSession(request)
            }
                .onSuccess { session ->
                    prefs.edit().remove(mobileAuthNonceKey).remove(mobileAuthRequestIdKey).apply()
                    // Both outcomes first remove the stored nonce and request id, so a repeated
                    // callback meets empty expected values. The session is applied even when it is
                    // signed out, which still stores its CSRF token, but only an authenticated
                    // session counts as success.
                    applyViewerSession(session)
                    if (session.authenticated) {
                        onComplete?.invoke()
                    } else {
                        onError?.invoke(getApplication<Application>().getString(R.string.auth_claim_error))
                    }
                }
                .onFailure { error ->
                    prefs.edit().remove(mobileAuthNonceKey).remove(mobileAuthRequestIdKey).apply()
                    onError?.invoke(
                        error.message
                            ?: getApplication<Application>().getString(R.string.auth_claim_error),
                    )
                }
        }
    }

    /**
     * Any earlier pairing job is cancelled, so only one poll loop drives tvAuthState at a time.
     */
    fun startTvAuthPairing() {
        tvAuthPollingJob?.cancel()
        tvAuthState = AsyncState.Loading
        val deviceId = mobileAuthDeviceId()
        // Each random UUID string has 36 characters, so the nonce and request id are 72 characters
        // long. Unlike the browser flow, they live only in this coroutine and are never saved.
        val nonce = "${UUID.randomUUID()}${UUID.randomUUID()}"
        val requestId = "${UUID.randomUUID()}${UUID.randomUUID()}"
        tvAuthPollingJob = viewModelScope.launch {
            try {
                val start = api.startTvAuth(TvAuthStartRequest(deviceId, nonce, requestId))
                // A start reply counts only with status "pending" and a non-blank pairing URL and
                // poll token. Otherwise its error text, or "invalid_pairing", is thrown and caught
                // below as the generic pairing error.
                if (start.status != "pending" || start.pairingUrl.isBlank() || start.pollToken.isBlank()) {
                    throw IllegalStateException(start.error.ifBlank { "invalid_pairing" })
                }
                tvAuthState = AsyncState.Data(start)
                // The server's interval in seconds is clamped to 1–10 and turned into
                // milliseconds, so 0 becomes 1000 ms and 30 becomes 10000 ms. The first poll waits
                // one full interval.
                var intervalMs = start.pollInterval.coerceIn(1, 10) * 1000L
                delay(intervalMs)
                while (true) {
                    val poll = api.pollTvAuth(
                        TvAuthPollRequest(start.pollToken, deviceId, nonce, requestId),
                    )
                    // The loop leaves only by these returns or by a throw: "approved" signs in,
                    // "expired" shows its own message, and any other status falls to the generic
                    // error.
                    when (poll.status) {
                        "pending" -> delay(intervalMs)
                        "approved" -> {
                            val session = poll.session
                            if (session == null || !session.authenticated) {
                                throw IllegalStateException("invalid_session")
                            }
                            // tvAuthState stays Data(start) after approval; signed-in state is
                            // read from viewerSession instead.
                            applyViewerSession(session)
                            return@launch
                        }
                        "expired" -> {
                            tvAuthState = AsyncState.Error(
                                getApplication<Application>().getString(R.string.auth_tv_expired),
                            )
                            return@launch
                        }
                        else -> throw IllegalStateException(poll.error.ifBlank { "invalid_pairing" })
                    }
                }
            } catch (cancelled: CancellationException) {
                // Cancellation is rethrown so that cancelTvAuthPairing or a restart stops the job
                // instead of showing the pairing error.
                throw cancelled
            } catch (error: Exception) {
                tvAuthState = AsyncState.Error(
                    getApplication<Application>().getString(R.string.auth_tv_pairing_error),
                )
            }
        }
    }

    fun cancelTvAuthPairing() {
        tvAuthPollingJob?.cancel()
        tvAuthPollingJob = null
        // Returns to Idle only while signed out, so a finished pairing is not reset.
        if (!viewerSession.authenticated) {
            tvAuthState = AsyncState.Idle
        }
    }

    fun createMobileAuthStartUrl(): String {
        // A fresh nonce and request id are saved before the URL is returned. Starting another flow
        // overwrites them, so only the latest flow's callback carries the expected values.
        val nonce = "${UUID.randomUUID()}${UUID.randomUUID()}"
        val requestId = "${UUID.randomUUID()}${UUID.randomUUID()}"
        prefs.edit()
            .putString(mobileAuthNonceKey, nonce)
            .putString(mobileAuthRequestIdKey, requestId)
            .apply()
        // Every query value is URL-encoded. baseUrl always ends with a slash, so the path joins
        // without a doubled or missing separator.
        val redirect = URLEncoder.encode(MOBILE_AUTH_APP_LINK, StandardCharsets.UTF_8)
        val deviceId = URLEncoder.encode(mobileAuthDeviceId(), StandardCharsets.UTF_8)
        val encodedNonce = URLEncoder.encode(nonce, StandardCharsets.UTF_8)
        val encodedRequestId = URLEncoder.encode(requestId, StandardCharsets.UTF_8)

        return "${baseUrl}videos/mobile/auth/start?app_redirect=$redirect&device_id=$deviceId&nonce=$encodedNonce&request_id=$encodedRequestId"
    }

    private fun mobileAuthDeviceId(): String {
        // Created on first use and kept in preferences; clearLocalState does not remove it, so the
        // same id survives sign-out.
        val existing = prefs.getString(mobileAuthDeviceIdKey, "").orEmpty()
        if (existing.isNotBlank()) return existing

        val generated = "${UUID.randomUUID()}${UUID.randomUUID()}"
        prefs.edit().putString(mobileAuthDeviceIdKey, generated).apply()
        return generated
    }

    internal suspend fun applyViewerSession(session: ViewerSessionResponse) {
        // The CSRF token is stored for every session, signed in or not. Favorites and progress are
        // replaced from the server only when authenticated, and favorite summaries are then
        // fetched so favoriteTitles can show them. A signed-out session leaves the local copies
        // untouched.
        viewerSession = session
        apiClient.csrfStore.save(session.csrfToken)
        if (session.authenticated) {
            favoriteSlugs = session.favoriteTitleSlugs.toSet()
            progressMap = session.progress.associateBy { it.titleSlug }
            persistViewerState()
            refreshFavoritesCache()
        }
    }

    fun logout(onComplete: (() -> Unit)? = null, onError: (String) -> Unit = {}) {
        viewModelScope.launch {
            // Cookies, the CSRF token and the session are cleared only after the server accepts
            // the logout; on failure everything stays signed in. Local favorites and progress are
            // kept, because clearLocalState is what removes those.
            runCatching { api.logout() }
                .onSuccess {
                    apiClient.cookieJar.clear()
                    apiClient.csrfStore.clear()
                    viewerSession = ViewerSessionResponse()
                    onComplete?.invoke()
                }
                .onFailure { error ->
                    onError(error.message ?: getApplication<Application>().getString(R.string.auth_logout_error))
                }
        }
    }

    /**
     * Arguments default to the current values, so callers pass only what changes. A background
     * refresh (showLoading false) is dropped while another background refresh is running; a
     * foreground one always proceeds and replaces the screen with Loading.
     */
    fun refreshCatalog(
        query: String = catalogQuery,
        sort: String = catalogSort,
        filters: Map<String, List<String>> = selectedFilters,
        showLoading: Boolean = true,
    ) {
        if (!showLoading && catalogRefreshing) return
        catalogQuery = query
        catalogSort = sort
        selectedFilters = filters
        if (showLoading) {
            catalogState = AsyncState.Loading
        } else {
            catalogRefreshing = true
        }
        // Only the newest request may land: an older response would bring back stale filters.
        catalogRefreshJob?.cancel()
        catalogRefreshJob = viewModelScope.launch {
            try {
                // The server's echoed query, sort and filters overwrite the local ones, so the UI
                // shows what the server applied, and every returned title is cached. An error
                // becomes an Error state that replaces the previous catalog.
                catalogState = runApiCall(block = { refreshCatalogRequest(query, sort, filters) }, onSuccess = { response ->
                    catalogQuery = response.query
                    catalogSort = response.sort
                    selectedFilters = response.selectedFilters
                    response.titles.forEach { title -> cacheTitle(title) }
                    response
                })
            } finally {
                // Runs even when this job fails or is cancelled by a newer request, so the
                // refreshing flag cannot stay stuck on.
                if (!showLoading) catalogRefreshing = false
            }
        }
    }

    fun selectContentKind(kind: String) {
        // If the tab for the requested kind is hidden and the other tab is shown, the other kind
        // is used: asking for "donghua" with only anime visible gives "anime". With both tabs
        // hidden the request stands, and nothing reloads when the kind is unchanged.
        var actualKind = kind
        if (kind == "donghua" && !_showDonghuaTab && _showAnimeTab) {
            actualKind = "anime"
        } else if (kind == "anime" && !_showAnimeTab && _showDonghuaTab) {
            actualKind = "donghua"
        }
        if (catalogContentKind != actualKind) {
            catalogContentKind = actualKind
            catalogState = AsyncState.Loading
            refreshCatalog()
        }
    }

    fun setShowDonghuaTab(show: Boolean) {
        // Hiding donghua while it is current switches to anime first; the flag is already false,
        // so selectContentKind cannot redirect back. If anime is also hidden, donghua is turned
        // back on, which keeps at least one tab.
        _showDonghuaTab = show
        if (!show && catalogContentKind == "donghua" && _showAnimeTab) {
            selectContentKind("anime")
        }
        if (!show && !_showAnimeTab) {
            _showDonghuaTab = true
        }
    }

    fun setShowAnimeTab(show: Boolean) {
        // Mirrors setShowDonghuaTab with the two kinds swapped.
        _showAnimeTab = show
        if (!show && catalogContentKind == "anime" && _showDonghuaTab) {
            selectContentKind("donghua")
        }
        if (!show && !_showDonghuaTab) {
            _showAnimeTab = true
        }
    }

    fun updateQuery(query: String) {
        // Only stores the text; the catalog reloads when refreshCatalog is next called, and it
        // picks up this query as its default.
        catalogQuery = query
    }

    fun updateSort(sort: String) {
        catalogSort = sort
        refreshCatalog(sort = sort)
    }

    fun applyCatalogFilterChip(chip: SelectedFilterChip) {
        // Chips with blank slugs are ignored. If the catalog has not loaded, the group lookup
        // finds nothing and the chip appends its value.
        if (chip.categorySlug.isBlank() || chip.valueSlug.isBlank()) return
        val catalog = (catalogState as? AsyncState.Data)?.value
        val group = catalog?.filters.orEmpty().firstOrNull { it.slug == chip.categorySlug }
        // "select", "boolean" and "range" groups take one value, so the chip replaces that group's
        // values; other groups append the value without duplicates, so genre [action] plus a drama
        // chip gives [action, drama]. The result holds only this chip's group, and query and sort
        // are cleared, so the catalog shows just that filter.
        val nextFilters = if (group?.type == "select" || group?.type == "boolean" || group?.type == "range") {
            mapOf(chip.categorySlug to listOf(chip.valueSlug))
        } else {
            val nextValues = selectedFilters[chip.categorySlug].orEmpty() + chip.valueSlug
            mapOf(chip.categorySlug to nextValues.distinct())
        }

        refreshCatalog(query = "", sort = "", filters = nextFilters)
    }

    fun removeCatalogFilterChip(chip: SelectedFilterChip) {
        // Removes one value and drops the group once it is empty; query, sort and the other groups
        // stay as they were.
        if (chip.categorySlug.isBlank() || chip.valueSlug.isBlank()) return
        val nextFilters = selectedFilters.toMutableMap()
        val currentValues = nextFilters[chip.categorySlug].orEmpty()
            .filterNot { it == chip.valueSlug }
        if (currentValues.isEmpty()) nextFilters.remove(chip.categorySlug)
        else nextFilters[chip.categorySlug] = currentValues
        refreshCatalog(filters = nextFilters)
    }

    fun toggleFilter(groupSlug: String, optionSlug: String, isSingleChoice: Boolean) {
        // Picking an already chosen option deselects it. A new option in a single-choice group
        // replaces the current one, so [a] plus b gives [b], while toggling a on [a] empties the
        // group and removes it from the map.
        val nextFilters = selectedFilters.toMutableMap()
        val currentValues = nextFilters[groupSlug].orEmpty().toMutableList()
        if (currentValues.contains(optionSlug)) {
            currentValues.remove(optionSlug)
        } else {
            if (isSingleChoice) {
                currentValues.clear()
            }
            currentValues += optionSlug
        }
        if (currentValues.isEmpty()) {
            nextFilters.remove(groupSlug)
        } else {
            nextFilters[groupSlug] = currentValues.distinct()
        }
        refreshCatalog(filters = nextFilters)
    }

    fun clearFilters() {
        // Query and filters reset, but the sort is kept.
        selectedFilters = emptyMap()
        catalogQuery = ""
        refreshCatalog(query = "", sort = catalogSort, filters = emptyMap())
    }

    fun loadTitle(slug: String, force: Boolean = false, dubbingSlug: String? = null) {
        // A loaded entry is reused unless force is set. The dubbing sent is the explicit argument,
        // else the one remembered for this slug, else blank, trimmed in each case.
        if (!force && titleDetails[slug] is AsyncState.Data) return
        val rememberedDubbingSlug = (dubbingSlug ?: selectedDubbingSlugs[slug].orEmpty()).trim()
        titleDetails[slug] = AsyncState.Loading
        viewModelScope.launch {
            // The dubbing actually shown is remembered: the one matching selectedDubbingId, else
            // the default, else the first. It is stored under the returned slug, or under the
            // requested slug if that is blank.
            titleDetails[slug] = runApiCall(block = { loadTitleRequest(slug, rememberedDubbingSlug) }, onSuccess = { details: TitleDetailResponse ->
                cacheTitle(details.title)
                val effectiveDubbing = details.dubbings.firstOrNull { it.id == details.selectedDubbingId }
                    ?: details.dubbings.firstOrNull { it.isDefault }
                    ?: details.dubbings.firstOrNull()
                effectiveDubbing?.slug
                    ?.takeIf { it.isNotBlank() }
                    ?.let { selectedTitleDubbingSlug ->
                        rememberTitlePlaybackSelection(
                            titleSlug = details.title.slug.ifBlank { slug },
                            dubbingSlug = selectedTitleDubbingSlug,
                        )
                    }
                details.episodes.firstOrNull()?.let { firstEpisode ->
                    val existingProgress = progressMap[details.title.slug]
                    if (existingProgress == null && details.viewer.authenticated && details.title.slug.isNotBlank()) {
                        progressMap = progressMap
                    }
                }
                details
            })
        }
    }

    fun selectTitleDubbing(titleSlug: String, dubbingSlug: String) {
        // The choice is saved before the reload, so it persists even if the forced request fails.
        if (titleSlug.isBlank() || dubbingSlug.isBlank()) return
        selectedDubbingSlugs[titleSlug] = dubbingSlug.trim()
        persistPlaybackSelections()
        loadTitle(slug = titleSlug, force = true, dubbingSlug = dubbingSlug)
    }

    fun preferredTitleSeasonId(titleSlug: String): Int =
        selectedSeasonIds[titleSlug] ?: 0

    fun selectTitleSeason(titleSlug: String, seasonId: Int) {
        // Blank slugs and negative ids are ignored, and saving does not reload the title.
        if (titleSlug.isBlank() || seasonId < 0) return
        selectedSeasonIds[titleSlug] = seasonId
        persistPlaybackSelections()
    }

    fun loadEpisode(episodeId: Int, force: Boolean = false) {
        if (!force && episodeDetails[episodeId] is AsyncState.Data) return
        // Any source polling for this episode stops first, because fetchEpisodeSources only
        // patches a loaded Data entry and this one is about to become Loading.
        cancelEpisodeSourcesPolling(episodeId)
        episodeDetails[episodeId] = AsyncState.Loading
        viewModelScope.launch {
            // After a load, the episode's dubbing and season become the title's remembered choice.
            // Server progress is copied into local progress only when signed in, when the server
            // reports more than 0 watched seconds, and when local progress for the title is
            // missing or already on this episode, so progress on another episode is never
            // overwritten. 90 seconds becomes 90000 ms.
            episodeDetails[episodeId] = runApiCall(block = { loadEpisodeDetail(episodeId, force) }, onSuccess = { details: EpisodeDetailResponse ->
                cacheTitle(details.title)
                rememberTitlePlaybackSelection(
                    titleSlug = details.title.slug,
                    dubbingSlug = details.episode.dubbingSlug,
                    seasonId = details.episode.seasonId,
                )
                val progress = progressMap[details.title.slug]
                if (viewerSession.authenticated && details.viewer.watchedSeconds > 0 && (progress == null || progress.episodeId == episodeId)) {
                    upsertProgress(
                        titleSlug = details.title.slug,
                        episodeId = episodeId,
                        episodeName = details.episode.name,
                        positionMs = (details.viewer.watchedSeconds * 1_000).toLong(),
                        persist = true,
                    )
                }
                details
            })
        }
    }

    fun submitTitleComment(
        titleId: Int,
        titleSlug: String,
        text: String,
        onSuccess: () -> Unit = {},
        onError: (String) -> Unit = {},
    ) {
        // Signed-out users get the sign-in message and no request is sent.
        if (!viewerSession.authenticated) {
            onError(getApplication<Application>().getString(R.string.auth_required))
            return
        }

        viewModelScope.launch {
            runCatching {
                api.createTitleComment(
                    titleId,
                    TitleCommentCreateRequest(text.trim()),
                )
            }.onSuccess { response ->
                val comment = response.comment
                // A reply without success or without a comment counts as an error, using the
                // server's text when it gives one.
                if (!response.success || comment == null) {
                    onError(
                        response.error.ifBlank {
                            getApplication<Application>().getString(R.string.comments_send_error)
                        },
                    )
                    return@onSuccess
                }

                // The new comment goes to the front of a loaded title's list so it appears without
                // a reload; if the title is not loaded, only onSuccess runs.
                val current = titleDetails[titleSlug]
                if (current is AsyncState.Data) {
                    titleDetails[titleSlug] = AsyncState.Data(
                        current.value.copy(comments = listOf(comment) + current.value.comments),
                    )
                }
                onSuccess()
            }.onFailure { error ->
                onError(error.message ?: getApplication<Application>().getString(R.string.comments_send_error))
            }
        }
    }

    fun refreshEpisodeSources(episodeId: Int, force: Boolean = false) {
        viewModelScope.launch {
            // The Boolean result is discarded here; a failed fetch leaves the current detail
            // unchanged.
            fetchEpisodeSources(episodeId, force)
        }
    }

    fun awaitEpisodeSources(
        episodeId: Int,
        maxAttempts: Int = 24,
        delayMs: Long = 5000L,
    ) {
        // Allows one polling job per episode, and a call while one is active is ignored even if
        // its limits differ. The defaults pass 24 attempts with 5000 ms between them.
        if (episodeSourcePollingJobs[episodeId]?.isActive == true) return
        episodeSourcePollingJobs[episodeId] = viewModelScope.launch {
            pollEpisodeSources(episodeId, maxAttempts, delayMs)
        }
    }

    fun cancelEpisodeSourcesPolling(episodeId: Int) {
        episodeSourcePollingJobs.remove(episodeId)?.cancel()
    }

    // Only the default server is accepted; a stored override is always dropped.
    fun updateBaseUrl(rawValue: String) {
        // The sanitized input only decides whether anything changes. When both the current and the
        // requested URL equal the default, the stored override is removed and nothing reloads.
        // Otherwise a new client is built, and the session and detail caches are dropped because
        // they came from the old client, then everything is refreshed.
        val normalized = sanitizeBaseUrl(rawValue)
        val current = DEFAULT_BASE_URL.ensureTrailingSlash()
        if (baseUrl == current && normalized == current) {
            prefs.edit().remove(baseUrlKey).apply()
            return
        }

        baseUrl = current
        prefs.edit().remove(baseUrlKey).apply()
        apiClient = HanakoriApiFactory.create(getApplication(), baseUrl)
        viewerSession = ViewerSessionResponse()
        titleDetails.clear()
        episodeDetails.clear()
        refreshAll()
    }

    fun isFavorite(slug: String): Boolean = favoriteSlugs.contains(slug)

    fun toggleFavorite(title: TitleSummary) {
        // When signed in with a real id, the set flips at once and is saved, then the server's
        // answer decides: a failed call or a success of false restores the set from before the
        // tap, and a success sets membership from liked. When signed out or with id 0, only the
        // local set flips. add returns false for a slug already present, which lets one call both
        // add and remove.
        cacheTitle(title)
        if (viewerSession.authenticated && title.id > 0) {
            val previousFavorites = favoriteSlugs
            favoriteSlugs = favoriteSlugs.toMutableSet().apply {
                if (!add(title.slug)) remove(title.slug)
            }
            persistViewerState()
            viewModelScope.launch {
                runCatching { api.toggleFavoriteTitle(title.id) }
                    .onSuccess { response ->
                        if (!response.success) {
                            favoriteSlugs = previousFavorites
                            persistViewerState()
                            return@onSuccess
                        }
                        favoriteSlugs = favoriteSlugs.toMutableSet().apply {
                            if (response.liked) add(title.slug) else remove(title.slug)
                        }
                        persistViewerState()
                    }
                    .onFailure {
                        favoriteSlugs = previousFavorites
                        persistViewerState()
                    }
            }
            return
        }

        favoriteSlugs = favoriteSlugs.toMutableSet().apply {
            if (!add(title.slug)) {
                remove(title.slug)
            }
        }
        persistViewerState()
    }

    /**
     * Favorites whose summary has not been cached are left out, and the list is sorted by slug,
     * not by name or by when each was favorited.
     */
    fun favoriteTitles(): List<TitleSummary> = favoriteSlugs
        .mapNotNull { titleCache[it] }
        .sortedBy { it.slug }

    fun refreshFavorites() {
        // Guarded so that only one refresh runs at a time. A signed-out reply or a failed call
        // leaves local favorites unchanged; otherwise the server's list replaces them, with blank
        // slugs dropped.
        if (favoritesRefreshing) return

        favoritesRefreshing = true
        viewModelScope.launch {
            try {
                runCatching { api.getFavorites() }
                    .onSuccess { response ->
                        if (!response.authenticated) return@onSuccess
                        favoriteSlugs = response.titles
                            .map { it.slug }
                            .filter { it.isNotBlank() }
                            .toSet()
                        response.titles.forEach { cacheTitle(it) }
                        persistViewerState()
                    }
            } finally {
                favoritesRefreshing = false
            }
        }
    }

    fun progressFor(titleSlug: String): PlaybackProgress? = progressMap[titleSlug]

    fun isEpisodeWatched(episodeId: Int): Boolean = watchedEpisodeIds.contains(episodeId)

    fun markEpisodeWatched(episodeId: Int) {
        // Ids of 0 or below and ids already present are ignored, so nothing is written when
        // nothing changes.
        if (episodeId <= 0 || watchedEpisodeIds.contains(episodeId)) return
        watchedEpisodeIds = watchedEpisodeIds + episodeId
        persistWatchedEpisodes()
    }

    fun removeEpisodeWatched(episodeId: Int) {
        if (episodeId <= 0 || !watchedEpisodeIds.contains(episodeId)) return
        watchedEpisodeIds = watchedEpisodeIds - episodeId
        persistWatchedEpisodes()
    }

    fun saveProgress(titleSlug: String, episodeId: Int, episodeName: String, positionMs: Long) {
        // Local progress is saved for everyone. Signed-in users also send it to the server in
        // seconds, so 90500 ms becomes 90.5, tagged with a per-episode revision that grows by one
        // per call; the third save of episode 7 sends 3. Server failures are ignored and the local
        // copy stays.
        if (titleSlug.isBlank() || episodeId <= 0) return
        upsertProgress(titleSlug, episodeId, episodeName, positionMs, persist = true)
        if (viewerSession.authenticated) {
            val revision = (progressSaveRevisionMap[episodeId] ?: 0) + 1
            progressSaveRevisionMap[episodeId] = revision
            viewModelScope.launch {
                runCatching {
                    api.saveEpisodeProgress(
                        episodeId,
                        SaveEpisodeProgressRequest(
                            positionMs.coerceAtLeast(0L) / 1_000.0,
                            revision,
                        ),
                    )
                }
            }
        }
    }

    fun savePreferredQuality(label: String, height: Int) {
        // The label is trimmed and negative heights become 0; the readers below return "" and 0
        // when nothing is stored.
        prefs.edit()
            .putString(preferredQualityLabelKey, label.trim())
            .putInt(preferredQualityHeightKey, height.coerceAtLeast(0))
            .apply()
    }

    fun preferredQualityLabel(): String = prefs.getString(preferredQualityLabelKey, "").orEmpty()

    fun preferredQualityHeight(): Int = prefs.getInt(preferredQualityHeightKey, 0)

    fun saveEpisodeScreenshot(
        episodeId: Int,
        imageData: String,
        capturedSeconds: Double,
        qualityHeight: Int,
        onSuccess: (String) -> Unit = {},
        onError: (String) -> Unit = {},
    ) {
        // Signed-out users get the sign-in message and no request is sent.
        if (!viewerSession.authenticated) {
            onError(getApplication<Application>().getString(R.string.auth_required))
            return
        }

        viewModelScope.launch {
            runCatching {
                // Blank imageData is sent with mode "server" and any other data with mode
                // "client", with seconds and height clamped at 0. On success, the message tells a
                // queued screenshot apart from a saved one.
                api.saveEpisodeScreenshot(
                    episodeId,
                    EpisodeScreenshotSaveRequest(
                        imageData,
                        capturedSeconds.coerceAtLeast(0.0),
                        qualityHeight.coerceAtLeast(0),
                        if (imageData.isBlank()) "server" else "client",
                    ),
                )
            }.onSuccess { response ->
                if (!response.success) {
                    onError(
                        response.error.ifBlank {
                            getApplication<Application>().getString(R.string.player_screenshot_error)
                        },
                    )
                    return@onSuccess
                }

                onSuccess(
                    if (response.queued) {
                        getApplication<Application>().getString(R.string.player_screenshot_queued)
                    } else {
                        getApplication<Application>().getString(R.string.player_screenshot_saved)
                    },
                )
            }.onFailure { error ->
                onError(error.message ?: getApplication<Application>().getString(R.string.player_screenshot_error))
            }
        }
    }

    fun clearLocalState() {
        // Drops favorites, progress, watched episodes and playback choices both in memory and in
        // preferences; the session, device id, notification switches and preferred quality stay.
        favoriteSlugs = emptySet()
        progressMap = emptyMap()
        watchedEpisodeIds = emptySet()
        selectedDubbingSlugs.clear()
        selectedSeasonIds.clear()
        prefs.edit()
            .remove(favoritesKey)
            .remove(progressKey)
            .remove(watchedEpisodesKey)
            .remove(selectedDubbingSlugsKey)
            .remove(selectedSeasonIdsKey)
            .apply()
    }

    fun updatePushNotificationsEnabled(enabled: Boolean) {
        // Each switch is saved, then every notification helper is reconfigured, since each one
        // also depends on the master push switch.
        pushNotificationsEnabled = enabled
        prefs.edit().putBoolean(pushNotificationsEnabledKey, enabled).apply()
        configureNotifications()
    }

    fun updateFavoriteEpisodeNotificationsEnabled(enabled: Boolean) {
        favoriteEpisodeNotificationsEnabled = enabled
        prefs.edit().putBoolean(favoriteEpisodeNotificationsEnabledKey, enabled).apply()
        configureNotifications()
    }

    fun updateNewTitleNotificationsEnabled(enabled: Boolean) {
        newTitleNotificationsEnabled = enabled
        prefs.edit().putBoolean(newTitleNotificationsEnabledKey, enabled).apply()
        configureNotifications()
    }

    fun dismissAppUpdatePrompt() {
        // Closing a normal update records its artifact key, so checkForAppUpdate will not prompt
        // for it again. A forced update is not recorded and prompts again on the next check.
        val update = availableAppUpdate ?: run {
            showAppUpdatePrompt = false
            return
        }
        showAppUpdatePrompt = false
        if (!update.force) {
            prefs.edit().putString(dismissedUpdateArtifactKey, update.artifactKey).apply()
        }
    }

    fun markAppUpdatePromptShown() {
        // Hides the prompt for now without recording anything.
        showAppUpdatePrompt = false
    }

    fun startAppUpdateDownload(update: AppUpdateInfo): Boolean {
        val app = getApplication<Application>()
        // Returns false without touching any state when the URL cannot be resolved. The file name
        // is trimmed, defaults to "hanakori-update.apk" when blank, and gets ".apk" added if
        // missing, so "release" becomes "release.apk".
        val downloadUrl = resolveAppUpdateDownloadUrl(update.downloadUrl) ?: return false
        val fileName = update.fileName.trim().ifBlank { "hanakori-update.apk" }
            .let { if (it.endsWith(".apk", ignoreCase = true)) it else "$it.apk" }
        showAppUpdatePrompt = false
        // Any earlier download job is cancelled before the new one starts, so only one download
        // writes appUpdateDownloadState.
        appUpdateDownloadJob?.cancel()
        appUpdateDownloadState = AppUpdateDownloadState(
            update,
            AppUpdateDownloadStatus.Downloading,
            0L,
            update.fileSizeBytes.coerceAtLeast(0L),
        )
        appUpdateDownloadJob = viewModelScope.launch {
            runCatching { downloadAppUpdate(app, update, fileName, downloadUrl) }
                .onSuccess { appUpdateDownloadState = it }
                .onFailure { error ->
                    if (error is CancellationException) throw error
                    appUpdateDownloadState = AppUpdateDownloadState(
                        update,
                        AppUpdateDownloadStatus.Failed,
                        errorMessage = error.message.orEmpty()
                            .ifBlank { app.getString(R.string.update_download_failed_body) },
                    )
                }
        }
        return true
    }

    fun openDownloadedAppUpdateInstaller(context: Context): Boolean {
        // Needs the URI of a finished download. The read-URI grant lets the installer open the
        // content URI, and NEW_TASK allows a context that is not an activity. Any exception, such
        // as no app handling the intent, gives false.
        val uri = appUpdateDownloadState.localUri ?: return false
        return try {
            context.startActivity(
                Intent(Intent.ACTION_VIEW).apply {
                    setDataAndType(uri, APP_UPDATE_APK_MIME_TYPE)
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                },
            )
            true
        } catch (error: Exception) {
            false
        }
    }

    fun clearAppUpdateDownloadState() {
        // Does nothing while a download runs, so active progress cannot be wiped.
        if (appUpdateDownloadState.status != AppUpdateDownloadStatus.Downloading) {
            appUpdateDownloadState = AppUpdateDownloadState()
        }
    }

    /**
     * Writes the body to "<name>.part" under cacheDir/updates and renames it to the final name
     * only after the whole body has arrived, so a partial file never carries the .apk name.
     */
    private suspend fun downloadAppUpdateFile(
        update: AppUpdateInfo,
        downloadUrl: String,
        fileName: String,
        app: Application,
    ) {
        runCatching {
            withContext(Dispatchers.IO) {
                val updatesDir = File(app.cacheDir, "updates")
                val target = File(updatesDir, fileName)
                // Comparing canonical paths rejects names that escape the updates directory, such
                // as one starting with "../".
                check(target.canonicalPath.startsWith(updatesDir.canonicalPath + File.separator)) {
                    app.getString(R.string.update_download_failed_body)
                }
                target.parentFile?.mkdirs()
                val tempFile = File(target.parentFile, "${target.name}.part")
                val request = Request.Builder()
                    .url(downloadUrl)
                    .build()
                // In OkHttp a read timeout of 0 means no timeout, so a slow, large download is not
                // cut off.
                val client = OkHttpClient.Builder()
                    .readTimeout(0, TimeUnit.SECONDS)
                    .build()

                client.newCall(request).execute().use { response ->
                    val body = response.body ?: error(app.getString(R.string.update_download_failed_body))
                    if (!response.isSuccessful) {
                        error(app.getString(R.string.update_download_failed_body))
                    }
                    // Uses Content-Length when positive, else the size declared in the update
                    // info, else 0.
                    val totalBytes = body.contentLength().takeIf { it > 0 }
                        ?: update.fileSizeBytes.coerceAtLeast(0L)
                    tempFile.outputStream().use { output ->
                        body.byteStream().use { input ->
                            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                            var downloadedBytes = 0L
                            // Starting at -1 makes the first publish happen after about 256 KiB,
                            // with later ones every 262144 bytes. The final count is published
                            // once more if the last chunk did not trigger a publish.
                            var lastPublishedBytes = -1L
                            while (true) {
                                val read = input.read(buffer)
                                if (read == -1) break
                                output.write(buffer, 0, read)
                                downloadedBytes += read.toLong()
                                if (downloadedBytes - lastPublishedBytes >= 256 * 1024) {
                                    lastPublishedBytes = downloadedBytes
                                    appUpdateDownloadState = AppUpdateDownloadState(
                                        update,
                                        AppUpdateDownloadStatus.Downloading,
                                        downloadedBytes,
                                        totalBytes,
                                    )
                                }
                            }
                            if (downloadedBytes != lastPublishedBytes) {
                                appUpdateDownloadState = AppUpdateDownloadState(
                                    update,
                                    AppUpdateDownloadStatus.Downloading,
                                    downloadedBytes,
                                    totalBytes,
                                )
                            }
                        }
                    }
                }

                // Any older file with the same name is deleted first, because renameTo can fail
                // when the target already exists.
                if (target.exists()) target.delete()
                check(tempFile.renameTo(target)) { app.getString(R.string.update_download_failed_body) }
                // The ready state reports the file length as both done and total. It also carries
                // a FileProvider URI whose authority, the package name plus ".fileprovider", must
                // match a provider declared with that authority.
                AppUpdateDownloadState(
                    update,
                    AppUpdateDownloadStatus.ReadyToInstall,
                    target.length(),
                    target.length(),
                    FileProvider.getUriForFile(
                        app,
                        "${app.packageName}.fileprovider",
                        target,
                    ),
                )
            }
        }.onSuccess {
            appUpdateDownloadState = it
        }.onFailure { error ->
            if (error is CancellationException) throw error
            // A failure resets the counts to 0 and keeps the exception message, or the generic
            // failure text if the message is blank.
            appUpdateDownloadState = AppUpdateDownloadState(
                update,
                AppUpdateDownloadStatus.Failed,
                0L,
                0L,
                null,
                error.message.orEmpty()
                    .ifBlank { app.getString(R.string.update_download_failed_body) },
            )
        }
    }

    private fun resolveAppUpdateDownloadUrl(rawUrl: String): String? {
        // Absolute http or https URLs are used as given after normalizing; anything else is
        // resolved against baseUrl. So "files/app.apk" is appended to the base path while
        // "/files/app.apk" replaces it. Blank or unresolvable input gives null.
        val trimmed = rawUrl.trim()
        if (trimmed.isBlank()) return null
        trimmed.toHttpUrlOrNull()?.let { return it.toString() }
        val base = baseUrl.ensureTrailingSlash().toHttpUrlOrNull() ?: return null
        return base.resolve(trimmed)?.toString()
    }

    private fun cacheTitle(title: TitleSummary) {
        // Blank slugs are never cached, and a later summary for the same slug replaces the earlier
        // one.
        if (title.slug.isBlank()) return
        titleCache[title.slug] = title
    }

    private suspend fun refreshFavoritesCache() {
        // Only fills titleCache; favorite membership stays as applyViewerSession set it, and
        // errors are ignored.
        runCatching { api.getFavorites() }
            .onSuccess { response ->
                response.titles.forEach { title ->
                    cacheTitle(title)
                }
            }
    }

    private fun upsertProgress(
        titleSlug: String,
        episodeId: Int,
        episodeName: String,
        positionMs: Long,
        persist: Boolean,
    ) {
        // Keeps one entry per title, so saving any episode replaces the title's previous entry.
        // Negative positions are stored as 0, and the timestamp is the current epoch milliseconds
        // as text.
        val next = progressMap.toMutableMap().apply {
            put(
                titleSlug,
                PlaybackProgress(
                    titleSlug,
                    episodeId,
                    episodeName,
                    positionMs.coerceAtLeast(0L),
                    System.currentTimeMillis().toString(),
                ),
            )
        }
        progressMap = next
        if (persist) {
            persistViewerState()
        }
    }

    private fun persistViewerState() {
        // Favorites go in as a string set and progress as a JSON object keyed by title slug, the
        // form loadProgressMap reads back.
        prefs.edit()
            .putStringSet(favoritesKey, favoriteSlugs)
            .putString(progressKey, gson.toJson(progressMap))
            .apply()
    }

    private fun persistWatchedEpisodes() {
        // Ids are stored as strings because preferences only hold string sets;
        // loadWatchedEpisodeIds parses them back.
        prefs.edit()
            .putStringSet(watchedEpisodesKey, watchedEpisodeIds.map(Int::toString).toSet())
            .apply()
    }

    private fun rememberTitlePlaybackSelection(
        titleSlug: String,
        dubbingSlug: String = "",
        seasonId: Int? = null,
    ) {
        // A blank dubbing, or a null or negative season, leaves that stored choice as it is; the
        // maps are written even when nothing changed.
        if (titleSlug.isBlank()) return
        if (dubbingSlug.isNotBlank()) {
            selectedDubbingSlugs[titleSlug] = dubbingSlug.trim()
        }
        if (seasonId != null && seasonId >= 0) {
            selectedSeasonIds[titleSlug] = seasonId
        }
        persistPlaybackSelections()
    }

    private fun persistPlaybackSelections() {
        prefs.edit()
            .putString(selectedDubbingSlugsKey, gson.toJson(selectedDubbingSlugs))
            .putString(selectedSeasonIdsKey, gson.toJson(selectedSeasonIds))
            .apply()
    }

    private suspend fun <T> runApiCall(
        onSuccess: (T) -> T = { it },
        block: suspend () -> T,
    ): AsyncState<T> {
        // Only the call runs on IO; onSuccess changes the view model's maps and state on the
        // caller's (main) thread.
        return try {
            // Cancellation is rethrown so a cancelled job ends instead of storing an Error. Any
            // other exception becomes Error with its message, or "" when there is none. onSuccess
            // runs inside the try, so an exception thrown there also becomes Error.
            AsyncState.Data(onSuccess(withContext(Dispatchers.IO) { block() }))
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (error: Exception) {
            AsyncState.Error(error.message.orEmpty())
        }
    }

    internal suspend fun fetchEpisodeSources(episodeId: Int, force: Boolean = false): Boolean {
        // Works only on an episode whose details are already loaded, and returns false otherwise
        // or when the call fails. force is sent as true or null.
        val current = episodeDetails[episodeId] as? AsyncState.Data ?: return false
        val sources = runCatching { api.getEpisodeSources(episodeId, if (force) true else null, playbackDeviceType) }
            .getOrNull() ?: return false
        // Only the stream timestamp, its label and the qualities are replaced, keeping the rest of
        // the loaded detail; true means at least one quality is present.
        val details = current.value.copy(
            episode = current.value.episode.copy(
                streamRefreshedAt = sources.streamRefreshedAt,
                streamRefreshedLabel = sources.streamRefreshedLabel,
                qualities = sources.qualities,
            ),
        )
        cacheTitle(details.title)
        episodeDetails[episodeId] = AsyncState.Data(details)
        return details.episode.qualities.isNotEmpty()
    }

    private fun configureNotifications() {
        // The master push switch gates every category, and the favorite-episode switch drives both
        // the scheduler and the favorite push helper.
        EpisodeNotificationScheduler.configure(
            getApplication(),
            pushNotificationsEnabled && favoriteEpisodeNotificationsEnabled,
        )
        NewTitlePushNotifications.configure(
            getApplication(),
            pushNotificationsEnabled && newTitleNotificationsEnabled,
        )
        FavoriteEpisodePushNotifications.configure(
            getApplication(),
            pushNotificationsEnabled && favoriteEpisodeNotificationsEnabled,
        )
    }

    // A stored base URL is discarded; the default server is always used.
    private fun loadBaseUrl(): String {
        prefs.edit().remove(baseUrlKey).apply()
        return DEFAULT_BASE_URL.ensureTrailingSlash()
    }

    private fun sanitizeBaseUrl(value: String): String {
        // Input is trimmed, blank input is replaced by the default, and a trailing slash is added.
        // Only https on the default host survives; anything else, such as http on the same host,
        // becomes the default.
        val normalized = value.trim().ifBlank { DEFAULT_BASE_URL }.ensureTrailingSlash()
        val uri = runCatching { android.net.Uri.parse(normalized) }.getOrNull()
        val host = uri?.host.orEmpty().lowercase()
        val scheme = uri?.scheme.orEmpty().lowercase()
        val defaultHost = android.net.Uri.parse(DEFAULT_BASE_URL).host.orEmpty().lowercase()
        return if (scheme == "https" && host == defaultHost) {
            normalized
        } else {
            DEFAULT_BASE_URL.ensureTrailingSlash()
        }
    }

    private fun loadFavorites(): Set<String> = prefs.getStringSet(favoritesKey, emptySet()) ?: emptySet()

    /**
     * Push defaults to off while both categories default to on, so configureNotifications enables
     * nothing until the master switch is turned on.
     */
    private fun loadPushNotificationsEnabled(): Boolean = prefs.getBoolean(pushNotificationsEnabledKey, false)

    private fun loadFavoriteEpisodeNotificationsEnabled(): Boolean =
        prefs.getBoolean(favoriteEpisodeNotificationsEnabledKey, true)

    private fun loadNewTitleNotificationsEnabled(): Boolean =
        prefs.getBoolean(newTitleNotificationsEnabledKey, true)

    private fun loadProgressMap(): Map<String, PlaybackProgress> {
        // A missing or unreadable JSON value yields an empty map instead of failing construction.
        val raw = prefs.getString(progressKey, null) ?: return emptyMap()
        return runCatching {
            val type = ProgressMapType().type
            gson.fromJson<Map<String, PlaybackProgress>>(raw, type) ?: emptyMap()
        }.getOrDefault(emptyMap())
    }

    /**
     * Entries that are not numbers, or are not positive, are dropped.
     */
    private fun loadWatchedEpisodeIds(): Set<Int> =
        prefs.getStringSet(watchedEpisodesKey, emptySet())
            .orEmpty()
            .mapNotNull { it.toIntOrNull() }
            .filter { it > 0 }
            .toSet()

    /**
     * Uses the same fallback as loadProgressMap: missing or bad JSON gives an empty map.
     */
    private fun loadStringMap(key: String): Map<String, String> {
        val raw = prefs.getString(key, null) ?: return emptyMap()
        return runCatching {
            val type = StringMapType().type
            gson.fromJson<Map<String, String>>(raw, type) ?: emptyMap()
        }.getOrDefault(emptyMap())
    }

    /**
     * Behaves like loadStringMap but with Int values.
     */
    private fun loadIntMap(key: String): Map<String, Int> {
        val raw = prefs.getString(key, null) ?: return emptyMap()
        return runCatching {
            val type = IntMapType().type
            gson.fromJson<Map<String, Int>>(raw, type) ?: emptyMap()
        }.getOrDefault(emptyMap())
    }

    /**
     * longVersionCode exists from API 28; older releases read the deprecated int field, hence the
     * suppression.
     */
    @Suppress("DEPRECATION")
    private fun currentAppVersionCode(context: Context): Int {
        val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            packageInfo.longVersionCode.toInt()
        } else {
            packageInfo.versionCode
        }
    }

    private fun currentAppVersionName(context: Context): String {
        val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
        // Falls back to the version code as text when the name is null or blank.
        return packageInfo.versionName.orEmpty().trim().ifBlank { appVersionCode.toString() }
    }

    private fun currentAppLastUpdateTime(context: Context): Long {
        return context.packageManager.getPackageInfo(context.packageName, 0).lastUpdateTime
    }

    companion object {
        private const val APP_UPDATE_APK_MIME_TYPE = "application/vnd.android.package-archive"
        /**
         * A JVM system property with this name replaces the built-in default, and sanitizeBaseUrl
         * compares hosts against whichever value is in effect.
         */
        private val DEFAULT_BASE_URL = System.getProperty("hanakori.base_url") ?: "https://streaming.example"
        private const val DEVICE_TV = "tv"
    }
}
