/*
 * Carries an action's outcome: success flag, nullable authentication state, error text.
 */
package com.example.hanakori.data

data class ActionResponse(
    val success: Boolean = false,
    val authenticated: Boolean? = null,
    val error: String = ""
)
