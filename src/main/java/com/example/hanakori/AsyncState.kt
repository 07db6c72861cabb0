/*
 * Result of an asynchronous load: not started, in progress, a value, or an error message.
 */
package com.example.hanakori

sealed interface AsyncState<out T> {
    data object Idle : AsyncState<Nothing>
    data object Loading : AsyncState<Nothing>
    data class Data<T>(val value: T) : AsyncState<T>
    data class Error(val message: String) : AsyncState<Nothing>
}
