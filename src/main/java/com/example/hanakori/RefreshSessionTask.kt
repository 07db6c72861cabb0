/*
 * Reloads the viewer session, clears the stored CSRF data when the call fails and no token is
 * held, then runs the callback.
 */
package com.example.hanakori

internal suspend fun HanakoriViewModel.refreshSessionTask(onComplete: (() -> Unit)?) {
    val result = runCatching { api.getSession() }
    result.onSuccess { applyViewerSession(it) }
    if (result.isFailure && viewerSession.csrfToken.isBlank()) {
        apiClient.csrfStore.clear()
    }
    onComplete?.invoke()
}
