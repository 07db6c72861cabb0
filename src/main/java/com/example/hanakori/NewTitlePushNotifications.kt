/*
 * Controls new-title pushes: it owns the notification channel, the FCM topic subscription and the
 * check of whether the feature is enabled. configure creates the channel and then subscribes to or
 * unsubscribes from the topic. Both the messaging service and other callers use isEnabled to
 * decide whether anything should be shown. The on/off state lives in a shared preferences file
 * named by EpisodeNotificationPrefs.
 */
package com.example.hanakori

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import android.util.Log
import com.google.firebase.messaging.FirebaseMessaging

object NewTitlePushNotifications {
    const val CHANNEL_ID = "hanakori_new_titles"
    const val TOPIC = "new_titles"
    private const val TAG = "HanakoriFCM"

    fun configure(context: Context, enabled: Boolean) {
        // The application context is used so a short-lived caller such as an activity is not held
        // by the channel setup.
        val appContext = context.applicationContext
        createNotificationChannel(appContext)
        try {
            val task = if (enabled) {
                FirebaseMessaging.getInstance().subscribeToTopic(TOPIC)
            } else {
                FirebaseMessaging.getInstance().unsubscribeFromTopic(TOPIC)
            }
            // Subscription runs asynchronously. A failure is only logged and not retried, and the
            // next configure call, for example on a new token, tries again.
            task.addOnFailureListener { error ->
                Log.w(TAG, "Failed to update FCM topic subscription", error)
            }
        } catch (error: Throwable) {
            // Firebase may be unavailable; only log so the app keeps running.
            Log.w(TAG, "Firebase Messaging is unavailable on this device", error)
        }
    }

    /**
     * Both flags must be true: the global push switch defaults to off, and the new-title switch
     * defaults to on.
     */
    fun isEnabled(context: Context): Boolean {
        val prefs = context.getSharedPreferences(EpisodeNotificationPrefs.PREFS_NAME, Context.MODE_PRIVATE)
        return prefs.getBoolean(EpisodeNotificationPrefs.PUSH_ENABLED_KEY, false) &&
            prefs.getBoolean(NEW_TITLES_ENABLED_KEY, true)
    }

    fun createNotificationChannel(context: Context) {
        // Notification channels exist only from API 26, and older versions post without one.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return

        val channel = NotificationChannel(
            CHANNEL_ID,
            "Новые тайтлы",
            NotificationManager.IMPORTANCE_DEFAULT
        ).apply {
            description = "Уведомления о новых тайтлах в каталоге Hanakori"
        }
        val manager = context.getSystemService(NotificationManager::class.java)
        // When no NotificationManager is returned, the channel is simply not created.
        manager?.createNotificationChannel(channel)
    }

    /**
     * This preference key is read by isEnabled together with the global push key.
     */
    const val NEW_TITLES_ENABLED_KEY = "new_title_notifications_enabled"
}
