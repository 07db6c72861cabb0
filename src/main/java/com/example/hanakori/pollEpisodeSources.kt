/*
 * Calls fetchEpisodeSources up to maxAttempts times, waiting between tries, and removes the
 * episode's polling-job entry after success or after the last attempt.
 */
package com.example.hanakori

import kotlinx.coroutines.delay

suspend fun HanakoriViewModel.pollEpisodeSources(
    episodeId: Int,
    maxAttempts: Int,
    delayMillis: Long
) {
    repeat(maxAttempts) { attempt ->
        if (fetchEpisodeSources(episodeId)) {
            episodeSourcePollingJobs.remove(episodeId)
            return
        }
        // There is no wait after the final attempt, so 3 attempts wait only twice.
        if (attempt < maxAttempts - 1) {
            delay(delayMillis)
        }
    }
    episodeSourcePollingJobs.remove(episodeId)
}
