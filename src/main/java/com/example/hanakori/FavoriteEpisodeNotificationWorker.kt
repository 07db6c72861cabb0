/*
 * Runs as a WorkManager coroutine job that checks favourite titles for new episodes and posts
 * notifications about them. doWork checks the notification settings and chooses favourites: the
 * server list when the user is signed in, otherwise the local slug set. It then loads each title's
 * detail and compares its episodes with the stored seen ids through EpisodeNotificationState. The
 * merged seen map is written back to preferences before showNotifications runs. That step posts
 * either one per-episode notification or a single group summary, using the shared poster loader,
 * deep-link PendingIntents and episodeLabel.
 */
package com.example.hanakori

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.example.hanakori.data.EpisodeSummary
import com.example.hanakori.data.HanakoriApiFactory
import com.example.hanakori.data.TitleSummary
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

class FavoriteEpisodeNotificationWorker(
    appContext: Context,
    workerParams: WorkerParameters,
) : CoroutineWorker(appContext, workerParams) {
    /**
     * Used only to decode and encode the seen-episodes map kept as a string in preferences.
     */
    private val gson = Gson()

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        val prefs = applicationContext.getSharedPreferences(EpisodeNotificationPrefs.PREFS_NAME, Context.MODE_PRIVATE)
        // Push must be switched on explicitly because it defaults to false, while the favourites
        // toggle defaults to true. Both early exits return success, so a disabled setting never
        // causes retries.
        val pushEnabled = prefs.getBoolean(EpisodeNotificationPrefs.PUSH_ENABLED_KEY, false) && prefs.getBoolean(EpisodeNotificationPrefs.FAVORITES_ENABLED_KEY, true)
        if (!pushEnabled) return@withContext Result.success()
        if (!applicationContext.notificationsAllowed()) return@withContext Result.success()

        val client = HanakoriApiFactory.create(applicationContext, System.getProperty("hanakori.base_url") ?: "https://media-app.example/")
        // A failed favourites call gives null here, and authenticated is then not true, so the
        // local slug set from preferences is used instead.
        val favoriteResponse = runCatching { client.api.getFavorites() }.getOrNull()
        val favoriteTitles = favoriteResponse?.titles ?: emptyList()
        val favoriteSlugs = if (favoriteResponse?.authenticated == true) {
            favoriteTitles.map { it.slug }.filter { it.isNotBlank() }.toSet()
        } else {
            prefs.getStringSet(EpisodeNotificationPrefs.FAVORITES_KEY, emptySet()).orEmpty().toSet()
        }

        if (favoriteSlugs.isEmpty()) return@withContext Result.success()

        // When the favourites call failed this map is empty, and the notification title falls back
        // to a TitleSummary built from the slug alone.
        val titleBySlug = favoriteTitles.associateBy { it.slug }
        val seen = EpisodeNotificationState.load(prefs.getString(EpisodeNotificationPrefs.SEEN_EPISODES_KEY, "").orEmpty(), gson).toMutableMap()
        val nextSeen = seen.toMutableMap()
        val newEpisodes = mutableListOf<NewEpisodeNotification>()
        var loadedTitles = 0

        favoriteSlugs.forEach { slug ->
            val detail = runCatching { client.api.getTitle(slug) }.getOrNull() ?: return@forEach
            loadedTitles += 1
            // Restricted titles count as loaded but are neither announced nor recorded as seen.
            if (detail.playbackRestricted) return@forEach
            val seenIds = seen[slug]
            // Titles without stored seen ids are only recorded, not announced.
            if (seenIds != null) {
                EpisodeNotificationState.recentUnseenEpisodes(seenIds, detail.episodes).forEach { episode ->
                    newEpisodes += NewEpisodeNotification(
                        title = detail.title.takeIf { it.slug.isNotBlank() } ?: titleBySlug[slug] ?: TitleSummary(slug = slug),
                        episode = episode,
                    )
                }
            }
            // For a title seen for the first time, seenIds is null, so this stores a baseline and
            // nothing is announced.
            nextSeen[slug] = EpisodeNotificationState.mergeSeen(seenIds, detail.episodes)
        }

        // Retry happens only when every detail request failed. If even one title loads, the merged
        // state is saved and the job succeeds.
        if (loadedTitles == 0) return@withContext Result.retry()
        prefs.edit()
            .putString(EpisodeNotificationPrefs.SEEN_EPISODES_KEY, EpisodeNotificationState.encode(nextSeen, gson))
            .apply()

        if (newEpisodes.isNotEmpty()) {
            showNotifications(newEpisodes, client.httpClient)
        }
        Result.success()
    }

    private fun showNotifications(items: List<NewEpisodeNotification>, httpClient: OkHttpClient) {
        EpisodeNotificationScheduler.createNotificationChannel(applicationContext)
        val manager = NotificationManagerCompat.from(applicationContext)
        // With one item, any earlier summary is cancelled so it does not linger. With several
        // items, only the group summary is posted and no child notifications.
        if (items.size == 1) {
            manager.cancel(SUMMARY_NOTIFICATION_ID)
            manager.notify(singleNotificationId(items.first()), buildSingleNotification(items.first(), httpClient))
        } else {
            manager.notify(SUMMARY_NOTIFICATION_ID, buildSummaryNotification(items, httpClient))
        }
    }

    /**
     * The poster is requested twice, once for the big picture and once for the large icon. A null
     * bitmap simply leaves that image out.
     */
    private fun buildSingleNotification(item: NewEpisodeNotification, httpClient: OkHttpClient): android.app.Notification {
        val episodeText = "${episodeLabel(item.episode)} уже доступна"
        return NotificationCompat.Builder(applicationContext, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_favorite)
            .setColor(0xFF55E7FF.toInt())
            .setContentTitle(item.title.name.ifBlank { "Новая серия" })
            .setContentText(episodeText)
            .setStyle(
                NotificationCompat.BigPictureStyle()
                    .bigPicture(loadPosterBitmap(item, httpClient))
                    .setSummaryText(episodeText),
            )
            .setLargeIcon(loadPosterBitmap(item, httpClient))
            .setContentIntent(episodeIntent(item.episode.id))
            .addAction(R.drawable.ic_home, "Открыть тайтл", titleIntent(item.title.slug))
            .setGroup(GROUP_KEY)
            .setAutoCancel(true)
            .setOnlyAlertOnce(true)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .build()
    }

    private fun buildSummaryNotification(items: List<NewEpisodeNotification>, httpClient: OkHttpClient): android.app.Notification {
        // Episodes are grouped by slug, or by name when the slug is blank. For example, three
        // episodes of one title give the text "Серия 3, Серия 4, Серия 5", while five episodes
        // across two titles give "5 новых серий в 2 тайтлах".
        val grouped = items.groupBy { it.title.slug.ifBlank { it.title.name } }
        val isSingleTitle = grouped.size == 1
        val firstTitle = items.first().title
        val title = if (isSingleTitle) {
            firstTitle.name.ifBlank { "Новые серии" }
        } else {
            "Новые серии в избранном"
        }
        val text = if (isSingleTitle) {
            items.joinToString(", ") { episodeLabel(it.episode) }
        } else {
            "${items.size} новых серий в ${grouped.size} тайтлах"
        }
        val style = NotificationCompat.InboxStyle()
            .setBigContentTitle(title)
            .setSummaryText(text)
        // The inbox list shows at most six lines, even when there are more items.
        items.take(6).forEach { item ->
            style.addLine("${item.title.name}: ${episodeLabel(item.episode)}")
        }

        val poster = loadPosterBitmap(items.first(), httpClient)
        return NotificationCompat.Builder(applicationContext, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_favorite)
            .setColor(0xFF55E7FF.toInt())
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(style)
            .setLargeIcon(poster)
            .setContentIntent(if (isSingleTitle) titleIntent(firstTitle.slug) else episodeIntent(items.first().episode.id))
            .setGroup(GROUP_KEY)
            .setGroupSummary(true)
            .setAutoCancel(true)
            .setOnlyAlertOnce(true)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .build()
    }

    private fun loadPosterBitmap(item: NewEpisodeNotification, httpClient: OkHttpClient): Bitmap? {
        // The episode poster is preferred, and the title poster is the fallback. A blank URL, a
        // thrown exception, a non-2xx response or a missing body all give null, and undecodable
        // bytes also give null from BitmapFactory.
        val imageUrl = item.episode.posterUrl.ifBlank { item.title.posterUrl }.trim()
        if (imageUrl.isBlank()) return null
        return runCatching {
            httpClient.newCall(Request.Builder().url(imageUrl).build()).execute().use { response ->
                if (!response.isSuccessful) return@use null
                response.body?.byteStream()?.use { stream -> BitmapFactory.decodeStream(stream) }
            }
        }.getOrNull()
    }

    private fun titleIntent(slug: String): PendingIntent {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("hanakori://title/$slug"), applicationContext, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // The slug hash serves as the request code. FLAG_UPDATE_CURRENT refreshes an existing
        // matching PendingIntent rather than creating a duplicate.
        return PendingIntent.getActivity(applicationContext, slug.hashCode(), intent, pendingIntentFlags())
    }

    private fun episodeIntent(episodeId: Int): PendingIntent {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("hanakori://episode/$episodeId"), applicationContext, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // The episode id itself is the request code, so different episodes get separate
        // PendingIntents.
        return PendingIntent.getActivity(applicationContext, episodeId, intent, pendingIntentFlags())
    }

    // Per-episode ids fall in 20000..69999, apart from the summary id.
    private fun singleNotificationId(item: NewEpisodeNotification): Int {
        // The multiplication can overflow and wrap. Int.MIN_VALUE is handled separately because
        // abs of it stays negative. For example, raw = -123456 gives 123456 % 50000 = 23456, and
        // the id is 43456.
        val raw = item.title.slug.hashCode() * 31 + item.episode.id
        return 20_000 + if (raw == Int.MIN_VALUE) 0 else kotlin.math.abs(raw) % 50_000
    }

    private fun episodeLabel(episode: EpisodeSummary): String {
        // A number must be positive to count. For example, episodeNumber 0 with sortOrder 12 gives
        // "Серия 12". When both are 0 or less, the episode name is used, or "Новая серия" if the
        // name is blank.
        val number = episode.episodeNumber.takeIf { it > 0 } ?: episode.sortOrder.takeIf { it > 0 }
        return number?.let { "Серия $it" } ?: episode.name.ifBlank { "Новая серия" }
    }

    private fun pendingIntentFlags(): Int {
        // Android 12 and later require a mutability flag on every PendingIntent, and immutable is
        // enough here because nothing fills in the intent later.
        return PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
    }

    private data class NewEpisodeNotification(
        val title: TitleSummary,
        val episode: EpisodeSummary,
    )

    companion object {
        /**
         * Public so that EpisodeNotificationScheduler can create the channel under this id.
         * showNotifications calls that step before every notify.
         */
        const val CHANNEL_ID = "hanakori_new_episodes"

        private const val GROUP_KEY = "hanakori_new_episode_group"
        /**
         * Lies below the per-episode range, so the summary can never replace a single-episode
         * notification.
         */
        private const val SUMMARY_NOTIFICATION_ID = 10_050
    }
}
