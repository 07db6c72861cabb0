/*
 * Fetches a title by slug, and sends a blank dubbing slug as null.
 */
package com.example.hanakori

internal suspend fun HanakoriViewModel.loadTitleRequest(
    slug: String,
    requestedDubbingSlug: String,
) = api.getTitle(slug, requestedDubbingSlug.ifBlank { null })
