/*
 * Names of the shared preferences file and its keys for favorites, the two notification switches
 * and the seen-episode JSON, plus a default catalog base URL.
 */
package com.example.hanakori

object EpisodeNotificationPrefs {
    const val PREFS_NAME = "hanakori_prefs"
    const val FAVORITES_KEY = "favorite_slugs"
    const val PUSH_ENABLED_KEY = "episode_push_notifications_enabled"
    const val FAVORITES_ENABLED_KEY = "favorite_episode_notifications_enabled"
    const val SEEN_EPISODES_KEY = "favorite_episode_seen_ids_json"
    const val DEFAULT_BASE_URL = "https://catalog.example/"
}
