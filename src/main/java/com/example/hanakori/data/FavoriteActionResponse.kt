/*
 * Reply to a favorite request: success flag, action, liked state and error text, each defaulting
 * to false or empty.
 */
package com.example.hanakori.data

data class FavoriteActionResponse(
    val success: Boolean = false,
    val action: String = "",
    val liked: Boolean = false,
    val error: String = "",
)
