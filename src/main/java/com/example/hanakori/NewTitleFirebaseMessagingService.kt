package com.example.hanakori

import android.app.PendingIntent
import android.content.Intent
import android.net.Uri
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class NewTitleFirebaseMessagingService : FirebaseMessagingService() {
    /**
     * A new token re-runs both configure calls with their current enabled state, so the topic
     * subscriptions follow the user's stored choices.
     */
    override fun onNewToken(token: String) {
        super.onNewToken(token)
        NewTitlePushNotifications.configure(this, NewTitlePushNotifications.isEnabled(this))
        FavoriteEpisodePushNotifications.configure(
            this,
            FavoriteEpisodePushNotifications.isEnabled(this)
        )
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)
        // Nothing in the payload is read when notificationsAllowed() is false.
        if (!notificationsAllowed()) return

        val data = remoteMessage.data
        // A missing or unknown type matches neither branch, so the message is dropped without any
        // notice.
        when (data["type"]) {
            NEW_TITLE_MESSAGE_TYPE -> handleNewTitle(data)
            NEW_EPISODE_MESSAGE_TYPE -> handleNewEpisode(data)
        }
    }

    private fun handleNewTitle(data: Map<String, String>) {
        if (!NewTitlePushNotifications.isEnabled(this)) return
        // The slug feeds both the deep link and the notification id, so a blank slug drops the
        // message.
        val slug = data["title_slug"].orEmpty().trim()
        if (slug.isBlank()) return

        showTitleNotification(
            slug = slug,
            titleName = data["title_name"].orEmpty().trim().ifBlank { "Новый тайтл" },
            body = data["body"].orEmpty().trim().ifBlank {
                "Теперь доступен в каталоге Hanakori"
            }
        )
    }

    private fun handleNewEpisode(data: Map<String, String>) {
        if (!FavoriteEpisodePushNotifications.isEnabled(this)) return
        val slug = data["title_slug"].orEmpty().trim()
        // A missing or non-numeric episode_id drops the message. Unlike the title handler, a blank
        // slug is not rejected here and is left to isFavorite.
        val episodeId = data["episode_id"].orEmpty().toIntOrNull() ?: return
        if (!FavoriteEpisodePushNotifications.isFavorite(this, slug)) return

        val titleName = data["title_name"].orEmpty().trim().ifBlank { "Новая серия" }
        val body = data["body"].orEmpty().trim().ifBlank { "Новая серия уже доступна" }
        // The episode is marked as seen for this slug before the notification is posted.
        FavoriteEpisodePushNotifications.markSeen(this, slug, episodeId)
        showEpisodeNotification(
            episodeId = episodeId,
            titleName = titleName,
            body = body
        )
    }

    private fun showTitleNotification(
        slug: String,
        titleName: String,
        body: String
    ) {
        // The channel must exist before notify on Android O and later. Creating an existing
        // channel again does not make a duplicate.
        NewTitlePushNotifications.createNotificationChannel(this)
        // Uri.Builder.appendPath encodes the slug, so slashes or spaces in it stay inside one path
        // segment.
        val intent = Intent(
            Intent.ACTION_VIEW,
            Uri.Builder()
                .scheme("hanakori")
                .authority("title")
                .appendPath(slug)
                .build(),
            this,
            MainActivity::class.java
        ).apply {
            // NEW_TASK is needed because the service has no activity task of its own. CLEAR_TOP
            // reuses an existing MainActivity and drops the activities above it.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        // The request code comes from the slug, so each title gets its own PendingIntent.
        // FLAG_UPDATE_CURRENT refreshes a matching one, and FLAG_IMMUTABLE is required from
        // Android 12.
        val pendingIntent = PendingIntent.getActivity(
            this,
            notificationId(slug),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val notification = NotificationCompat.Builder(
            this,
            NewTitlePushNotifications.CHANNEL_ID
        )
            .setSmallIcon(R.drawable.ic_home)
            .setColor(0xFF55E7FF.toInt())
            .setContentTitle(titleName)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .setOnlyAlertOnce(true)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .build()

        // The notify id matches the request code, so a second push for the same slug replaces the
        // earlier notification.
        NotificationManagerCompat.from(this).notify(notificationId(slug), notification)
    }

    private fun showEpisodeNotification(
        episodeId: Int,
        titleName: String,
        body: String
    ) {
        EpisodeNotificationScheduler.createNotificationChannel(this)
        val intent = Intent(
            Intent.ACTION_VIEW,
            Uri.parse("hanakori://episode/$episodeId"),
            this,
            MainActivity::class.java
        ).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        // The raw episode id is the request code, while the notification id below is its mapped
        // value.
        val pendingIntent = PendingIntent.getActivity(
            this,
            episodeId,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val notification = NotificationCompat.Builder(
            this,
            FavoriteEpisodeNotificationWorker.CHANNEL_ID
        )
            .setSmallIcon(R.drawable.ic_favorite)
            .setColor(0xFF55E7FF.toInt())
            .setContentTitle(titleName)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .setOnlyAlertOnce(true)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .build()

        NotificationManagerCompat.from(this)
            .notify(episodeNotificationId(episodeId), notification)
    }

    /**
     * The result is always in 70000..89999. For example, slug "a" has hashCode 97, which gives
     * 70097.
     */
    private fun notificationId(slug: String): Int {
        val hash = slug.hashCode()
        // abs(Int.MIN_VALUE) overflows and stays negative, so that single hash is mapped to 0
        // first.
        val safeHash = if (hash == Int.MIN_VALUE) 0 else kotlin.math.abs(hash)
        return 70_000 + (safeHash % 20_000)
    }

    /**
     * Non-negative ids map into 90000..99999, so they stay clear of the title range. For example,
     * 123456 gives 93456.
     */
    private fun episodeNotificationId(episodeId: Int): Int =
        90_000 + (kotlin.math.abs(episodeId) % 10_000)

    companion object {
        private const val NEW_TITLE_MESSAGE_TYPE = "new_title"
        private const val NEW_EPISODE_MESSAGE_TYPE = "new_episode"
    }
}
