/*
 * Wraps an API call and its mapping step into a Data or Error state.
 */
package com.example.hanakori

import android.app.Application

/**
 * An exception from either step becomes Error, with its message or a generic load-error string.
 */
internal suspend fun <T, R> HanakoriViewModel.runApiCall(
    block: suspend () -> T,
    onSuccess: (T) -> R,
): AsyncState<R> = runCatching { block() }
    .mapCatching(onSuccess)
    .fold(
        onSuccess = { AsyncState.Data(it) },
        onFailure = {
            AsyncState.Error(
                it.message ?: getApplication<Application>().getString(R.string.error_load_data),
            )
        },
    )
