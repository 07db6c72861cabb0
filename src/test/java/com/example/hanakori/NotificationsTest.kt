/*
 * Tests notifications about new episodes of favorite titles and about push messages, reading the
 * posted notifications from the Robolectric notification manager. pushOnForFavorites runs before
 * each test: it grants the notification permission, turns push on and stores two favorite slugs,
 * the set that the worker and the push service act on. The worker is run directly through
 * TestListenableWorkerBuilder, and push messages are delivered by calling onMessageReceived on a
 * service that Robolectric sets up. seen() decodes the seen episode ids per title that both keep
 * in the same preferences.
 */
package com.example.hanakori

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import androidx.core.os.bundleOf
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.ListenableWorker.Result
import androidx.work.WorkInfo.State
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import com.example.hanakori.data.EpisodeSummary
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** Favorite-episode notifications (worker, scheduler) and push messages. */
@RunWith(AndroidJUnit4::class)
class NotificationsTest {
    private val app get() = TestHost.app
    private val prefs get() = app.getSharedPreferences(EpisodeNotificationPrefs.PREFS_NAME, Context.MODE_PRIVATE)

    @Before
    fun pushOnForFavorites() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // commit writes synchronously, so the state is stored before any test code reads it.
        prefs.edit().putBoolean(EpisodeNotificationPrefs.PUSH_ENABLED_KEY, true)
            .putStringSet(EpisodeNotificationPrefs.FAVORITES_KEY, setOf("soul-land", "tea-house")).commit()
    }

    private fun notifications(): List<Notification> =
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    /**
     * The URI of the intent that this PendingIntent would launch.
     */
    private fun PendingIntent.link() = shadowOf(this).savedIntent.dataString

    private fun seen() = EpisodeNotificationState.load(prefs.getString(EpisodeNotificationPrefs.SEEN_EPISODES_KEY, "")!!)

    private fun service() = Robolectric.setupService(NewTitleFirebaseMessagingService::class.java)

    private fun receive(vararg data: Pair<String, String>) = service().onMessageReceived(RemoteMessage(bundleOf(*data)))

    @Test
    fun switchesScheduleAndCancelTheWork() {
        // The test WorkManager has to exist first, so the scheduling done at launch lands in it.
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        // single() requires exactly one work entry under each unique name.
        fun states() = listOf("favorite_episode_notifications", "favorite_episode_notifications_now")
            .map { WorkManager.getInstance(app).getWorkInfosForUniqueWork(it).get().single().state }
        TestHost.launch().use { scenario ->
            scenario.onActivity { activity ->
                val viewModel = ViewModelProvider(activity)[HanakoriViewModel::class.java]
                assertEquals(listOf(State.ENQUEUED, State.ENQUEUED), states())
                // Turning favorite notifications off cancels both works.
                viewModel.updateFavoriteEpisodeNotificationsEnabled(false)
                assertEquals(listOf(State.CANCELLED, State.CANCELLED), states())
            }
        }
    }

    @Test
    fun workerRecordsABaselineThenNotifiesNewEpisodesOfFavorites() {
        // useStub sends the worker's calls to the stub, where episodes can then be added.
        val stub = TestHost.useStub()
        val worker = TestListenableWorkerBuilder<FavoriteEpisodeNotificationWorker>(app).build()
        // The first run only records the current episodes as seen and posts nothing.
        assertEquals(Result.success(), runBlocking { worker.doWork() })
        assertTrue(notifications().isEmpty())
        assertEquals(setOf("soul-land", "tea-house"), seen().keys)

        // One new soul-land episode gives one notification: its text names episode 6, it opens the
        // episode, and its single action opens the title.
        val episodeId = stub.addEpisode("soul-land")
        runBlocking { worker.doWork() }
        val single = notifications().single()
        assertEquals("Серия 6 уже доступна", single.extras.getString(Notification.EXTRA_TEXT))
        assertEquals("hanakori://episode/$episodeId", single.contentIntent.link())
        assertEquals("hanakori://title/soul-land", single.actions.single().actionIntent.link())

        // Two new episodes in two titles are grouped, and the group summary counts both.
        stub.addEpisode("tea-house")
        stub.addEpisode("soul-land")
        runBlocking { worker.doWork() }
        val summary = notifications().single { it.flags and Notification.FLAG_GROUP_SUMMARY != 0 }
        assertEquals("2 новых серий в 2 тайтлах", summary.extras.getString(Notification.EXTRA_TEXT))
        // The summary opens an episode link.
        assertTrue(summary.contentIntent.link()!!.startsWith("hanakori://episode/"))
    }

    @Test
    fun seenStateRoundTripsAndPicksOnlyRecentUnseenEpisodes() {
        // Text that does not parse loads as an empty map.
        assertEquals(emptyMap<String, Set<Int>>(), EpisodeNotificationState.load("not json"))
        // Ids of zero and below are dropped on load, leaving 3 and 1.
        assertEquals(mapOf("a" to setOf(3, 1)), EpisodeNotificationState.load("""{"a":[3,0,1,-2]}"""))
        // Encoding drops 0 as well and writes the ids in ascending order.
        assertEquals("""{"a":[1,3]}""", EpisodeNotificationState.encode(mapOf("a" to setOf(3, 1, 0))))
        // With no earlier set, merging keeps the positive episode ids.
        assertEquals(setOf(1, 2), EpisodeNotificationState.mergeSeen(null, listOf(1, 2, 0).map { EpisodeSummary(id = it) }))
        // now is ten fallback ages, so every creation time below stays non-negative.
        val now = 10 * EpisodeNotificationState.MAX_FALLBACK_AGE_MS
        // For ids 1 to 5: id 1 is seen, id 3 is older than the fallback limit, id 4 was created at
        // time zero, and id 5 lies in the future, so only id 2 is recent and unseen.
        val ages = listOf(1_000L, 1_000L, EpisodeNotificationState.MAX_FALLBACK_AGE_MS + 1, now, -1_000L)
        val episodes = ages.mapIndexed { i, age -> EpisodeSummary(id = i + 1, createdAtMs = now - age) }
        assertEquals(listOf(2), EpisodeNotificationState.recentUnseenEpisodes(setOf(1), episodes, now).map { it.id })
    }

    @Test
    fun pushMessagesFollowTheSettingsAndOpenTheirLinks() {
        ShadowLog.clear()
        // The new token triggers the two topic updates that are logged below.
        service().onNewToken("token")
        // Without a Firebase project both topic updates fail and are only logged.
        assertEquals(2, ShadowLog.getLogsForTag("HanakoriFCM").count { it.msg == "Firebase Messaging is unavailable on this device" })
        val newTitle = arrayOf("type" to "new_title", "title_slug" to "night-signal", "title_name" to "Ночной сигнал")
        // With new-title pushes off neither message shows, and the episode of sky-rail, which is
        // not a favorite, is not recorded.
        prefs.edit().putBoolean(NewTitlePushNotifications.NEW_TITLES_ENABLED_KEY, false).commit()
        receive(*newTitle)
        receive("type" to "new_episode", "title_slug" to "sky-rail", "episode_id" to "10001")
        assertTrue(notifications().isEmpty() && seen().isEmpty())

        prefs.edit().putBoolean(NewTitlePushNotifications.NEW_TITLES_ENABLED_KEY, true).commit()
        // Once new-title pushes are on, the message posts a notification with the title's name
        // that opens the title.
        receive(*newTitle)
        val title = notifications().single()
        assertEquals("Ночной сигнал", title.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("hanakori://title/night-signal", title.contentIntent.link())
        // A new episode of a favorite posts on the favorite-episode channel and is recorded as
        // seen.
        receive("type" to "new_episode", "title_slug" to "soul-land", "episode_id" to "2006")
        val episode = notifications().single { it.channelId == FavoriteEpisodeNotificationWorker.CHANNEL_ID }
        assertEquals("hanakori://episode/2006", episode.contentIntent.link())
        assertEquals(mapOf("soul-land" to setOf(2006)), seen())
    }
}
