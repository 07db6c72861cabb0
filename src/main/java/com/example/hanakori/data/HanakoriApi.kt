/*
 * Declares the Retrofit endpoints for the catalog, the session and TV sign-in, favorites, titles,
 * episodes and their sources, progress, comments, screenshots, update checks and crash reports.
 * Each method is a suspend call whose JSON is turned into a typed response by the Gson converter
 * set up in HanakoriApiFactory. Paths have no leading slash, so they resolve beneath the base URL
 * that ensureTrailingSlash normalizes.
 */
package com.example.hanakori.data

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.QueryMap

interface HanakoriApi {
    /**
     * Retrofit leaves out query arguments that are null, so only options that are set are sent.
     * Because encoded = true, filter entries are appended as given, and callers must
     * percent-encode them first.
     */
    @GET("videos/api/mobile/catalog")
    suspend fun getCatalog(
        @Query("q") query: String? = null,
        @Query("sort") sort: String? = null,
        @Query("kind") kind: String? = null,
        @QueryMap(encoded = true) filters: Map<String, String> = emptyMap(),
    ): CatalogResponse

    @GET("videos/api/mobile/session")
    suspend fun getSession(): ViewerSessionResponse

    @POST("videos/api/mobile/session/claim")
    suspend fun claimSession(@Body request: AuthClaimRequest): ViewerSessionResponse

    @POST("videos/api/mobile/tv-auth/start")
    suspend fun startTvAuth(@Body request: TvAuthStartRequest): TvAuthStartResponse

    @POST("videos/api/mobile/tv-auth/poll")
    suspend fun pollTvAuth(@Body request: TvAuthPollRequest): TvAuthPollResponse

    @POST("videos/api/mobile/logout")
    suspend fun logout(): ActionResponse

    @GET("videos/api/mobile/favorites")
    suspend fun getFavorites(): FavoritesResponse

    @GET("videos/api/mobile/titles/{slug}")
    suspend fun getTitle(
        @Path("slug") slug: String,
        @Query("dub") dubbingSlug: String? = null,
    ): TitleDetailResponse

    /**
     * force and device default to null and are then omitted. A non-null force is sent as
     * force=true or force=false.
     */
    @GET("videos/api/mobile/episodes/{episodeId}")
    suspend fun getEpisode(
        @Path("episodeId") episodeId: Int,
        @Query("force") force: Boolean? = null,
        @Query("device") device: String? = null,
    ): EpisodeDetailResponse

    /**
     * Takes the same arguments as getEpisode but sits under videos/watch rather than the mobile
     * API prefix.
     */
    @GET("videos/watch/{episodeId}/sources")
    suspend fun getEpisodeSources(
        @Path("episodeId") episodeId: Int,
        @Query("force") force: Boolean? = null,
        @Query("device") device: String? = null,
    ): EpisodeSourcesResponse

    @GET("videos/api/mobile/app-update")
    suspend fun getAppUpdate(): AppUpdateInfo

    @POST("videos/api/mobile/episodes/{episodeId}/progress")
    suspend fun saveEpisodeProgress(
        @Path("episodeId") episodeId: Int,
        @Body request: SaveEpisodeProgressRequest,
    ): ActionResponse

    /**
     * Sends no body. The outcome is read from the liked and action fields of
     * FavoriteActionResponse.
     */
    @POST("videos/api/mobile/titles/{titleId}/favorite")
    suspend fun toggleFavoriteTitle(
        @Path("titleId") titleId: Int,
    ): FavoriteActionResponse

    @POST("videos/api/mobile/titles/{titleId}/comments")
    suspend fun createTitleComment(
        @Path("titleId") titleId: Int,
        @Body request: TitleCommentCreateRequest,
    ): CreateTitleCommentResponse

    @POST("videos/api/mobile/episodes/{episodeId}/screenshots")
    suspend fun saveEpisodeScreenshot(
        @Path("episodeId") episodeId: Int,
        @Body request: EpisodeScreenshotSaveRequest,
    ): EpisodeScreenshotResponse

    @POST("videos/api/mobile/crash-reports")
    suspend fun submitCrashReport(
        @Body request: MobileCrashReportRequest,
    ): MobileCrashReportResponse
}

/**
 * Trims whitespace, then appends a slash only if one is missing, e.g. " api " becomes "api/" and
 * "api/" stays. Retrofit rejects a base URL whose path lacks the trailing slash.
 */
fun String.ensureTrailingSlash(): String = trim().let { if (it.endsWith("/")) it else "$it/" }
