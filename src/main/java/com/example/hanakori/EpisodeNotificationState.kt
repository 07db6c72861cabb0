/*
 * Stores per-title sets of seen episode ids as JSON and picks which fetched episodes deserve a
 * notification. load and encode round-trip the map and drop non-positive ids. mergeSeen adds
 * fetched ids to a title's set. recentUnseenEpisodes keeps episodes missing from that set and
 * created within the last 24 hours.
 */
package com.example.hanakori

import com.example.hanakori.data.EpisodeSummary
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

object EpisodeNotificationState {
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, one day.
     */
    const val MAX_FALLBACK_AGE_MS = 24 * 60 * 60 * 1000L

    fun load(raw: String, gson: Gson = Gson()): Map<String, Set<Int>> {
        if (raw.isBlank()) return emptyMap()
        val type = object : TypeToken<Map<String, List<Int>>>() {}.type
        // Malformed JSON yields an empty map instead of an exception.
        return runCatching<Map<String, Set<Int>>> {
            val parsed: Map<String, List<Int>> = gson.fromJson(raw, type)
                ?: emptyMap<String, List<Int>>()
            parsed.mapValues { (_: String, ids: List<Int>) ->
                ids.filter { it > 0 }.toSet()
            }
        }
            .getOrDefault(emptyMap())
    }

    fun encode(seenByTitle: Map<String, Set<Int>>, gson: Gson = Gson()): String {
        val normalized = seenByTitle.mapValues { (_, ids) ->
            ids.filter { it > 0 }.sorted()
        }
        return gson.toJson(normalized)
    }

    fun mergeSeen(previousIds: Set<Int>?, episodes: List<EpisodeSummary>): Set<Int> {
        return (previousIds ?: emptySet()) + episodes.mapNotNull { episode ->
            episode.id.takeIf { it > 0 }
        }
    }

    fun recentUnseenEpisodes(
        previousIds: Set<Int>,
        episodes: List<EpisodeSummary>,
        nowMs: Long = System.currentTimeMillis()
    ): List<EpisodeSummary> {
        return episodes.filter { episode ->
            val isRecent = episode.createdAtMs > 0L &&
                nowMs - episode.createdAtMs in 0L..MAX_FALLBACK_AGE_MS
            episode.id > 0 && episode.id !in previousIds && isRecent
        }
    }
}
