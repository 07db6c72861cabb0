/*
 * Ties episode push notifications to the user's settings. configure creates the notification
 * channel and moves the device onto or off the shared Firebase topic. The other functions read and
 * update one private preferences file under the EpisodeNotificationPrefs keys. markSeen reads the
 * per-slug record of seen episodes, adds one id and writes it back.
 */
package com.example.hanakori

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.Gson

object FavoriteEpisodePushNotifications {
    private const val TAG = "HanakoriFCM"
    const val TOPIC = "new_episodes"

    fun configure(context: Context, enabled: Boolean) {
        // The channel is created whether notifications are being turned on or off.
        EpisodeNotificationScheduler.createNotificationChannel(context.applicationContext)
        // Catches failures such as getInstance throwing when Firebase is unavailable, so configure
        // itself does not throw.
        runCatching {
            val messaging = FirebaseMessaging.getInstance()
            val task = if (enabled) {
                messaging.subscribeToTopic(TOPIC)
            } else {
                messaging.unsubscribeFromTopic(TOPIC)
            }
            // The subscription change finishes later. Its failure is only logged and never reaches
            // the caller.
            task.addOnFailureListener { error ->
                Log.w(TAG, "Failed to update episode FCM topic subscription", error)
            }
        }.onFailure { error ->
            Log.w(TAG, "Firebase Messaging is unavailable on this device", error)
        }
    }

    fun isEnabled(context: Context): Boolean {
        val prefs = context.getSharedPreferences(EpisodeNotificationPrefs.PREFS_NAME, Context.MODE_PRIVATE)
        // Both flags must be true. Push defaults to off and favorites to on, so an untouched
        // install returns false.
        return prefs.getBoolean(EpisodeNotificationPrefs.PUSH_ENABLED_KEY, false) &&
            prefs.getBoolean(EpisodeNotificationPrefs.FAVORITES_ENABLED_KEY, true)
    }

    fun isFavorite(context: Context, slug: String): Boolean {
        if (slug.isBlank()) {
            return false
        }

        return context
            .getSharedPreferences(EpisodeNotificationPrefs.PREFS_NAME, Context.MODE_PRIVATE)
            .getStringSet(EpisodeNotificationPrefs.FAVORITES_KEY, emptySet())
            ?.contains(slug) == true
    }

    fun markSeen(context: Context, slug: String, episodeId: Int) {
        // Blank slugs and non-positive ids are ignored, and nothing is written.
        if (slug.isBlank() || episodeId <= 0) {
            return
        }

        val prefs = context.getSharedPreferences(EpisodeNotificationPrefs.PREFS_NAME, Context.MODE_PRIVATE)
        val encoded = prefs.getString(EpisodeNotificationPrefs.SEEN_EPISODES_KEY, "").orEmpty()
        val seenBySlug = EpisodeNotificationState.load(encoded).toMutableMap()
        // Adds the id to whatever the slug already had, starting empty if the slug is new.
        seenBySlug[slug] = seenBySlug[slug].orEmpty() + episodeId
        prefs.edit()
            .putString(
                EpisodeNotificationPrefs.SEEN_EPISODES_KEY,
                EpisodeNotificationState.encode(seenBySlug, Gson())
            )
            .apply()
    }
}
