/*
 * Switches favorite-episode notifications on or off through WorkManager jobs that run
 * FavoriteEpisodeNotificationWorker. configure always creates the notification channel first. When
 * disabling, it cancels both unique jobs. When enabling, it enqueues a network-bound check every
 * 30 minutes plus one immediate check. The job names are fixed, so repeated calls act on the same
 * two jobs and never add new ones.
 */
package com.example.hanakori

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

/**
 * Whether notifications may show: always below SDK 33, from it only with POST_NOTIFICATIONS granted.
 */
internal fun Context.notificationsAllowed(): Boolean =
    Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
        ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED

object EpisodeNotificationScheduler {
    private const val PERIODIC_WORK_NAME = "favorite_episode_notifications"
    private const val IMMEDIATE_WORK_NAME = "favorite_episode_notifications_now"

    fun configure(context: Context, enabled: Boolean) {
        // The application context keeps WorkManager and the channel independent of any short-lived
        // Activity.
        val appContext = context.applicationContext
        // This runs before the enabled check, so the channel exists even while notifications are
        // off.
        createNotificationChannel(appContext)
        val workManager = WorkManager.getInstance(appContext)

        if (!enabled) {
            workManager.cancelUniqueWork(PERIODIC_WORK_NAME)
            workManager.cancelUniqueWork(IMMEDIATE_WORK_NAME)
            return
        }

        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        val periodicRequest = PeriodicWorkRequestBuilder<FavoriteEpisodeNotificationWorker>(
            30,
            TimeUnit.MINUTES
        )
            .setConstraints(constraints)
            .build()

        // UPDATE keeps an already scheduled periodic job and its timing while applying the new
        // request, so calling configure again does not restart the 30-minute cycle.
        workManager.enqueueUniquePeriodicWork(
            PERIODIC_WORK_NAME,
            ExistingPeriodicWorkPolicy.UPDATE,
            periodicRequest
        )

        val immediateRequest = OneTimeWorkRequestBuilder<FavoriteEpisodeNotificationWorker>()
            .setConstraints(constraints)
            .build()

        // REPLACE drops a still-pending immediate check and queues a fresh one, so each enabling
        // call yields one prompt run once the network is connected.
        workManager.enqueueUniqueWork(
            IMMEDIATE_WORK_NAME,
            ExistingWorkPolicy.REPLACE,
            immediateRequest
        )
    }

    fun createNotificationChannel(context: Context) {
        // Notification channels exist only from API 26, so older versions need none.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val channel = NotificationChannel(
            FavoriteEpisodeNotificationWorker.CHANNEL_ID,
            "Новые серии",
            NotificationManager.IMPORTANCE_DEFAULT
        ).apply {
            description = "Уведомления о новых сериях избранных тайтлов"
        }
        // If the service is unavailable, the safe call skips channel creation without throwing.
        context.getSystemService(NotificationManager::class.java)
            ?.createNotificationChannel(channel)
    }
}
