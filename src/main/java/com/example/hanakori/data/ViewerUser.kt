/*
 * Viewer profile with an id, nickname and avatar, all empty strings by default.
 */
package com.example.hanakori.data

data class ViewerUser(
    val vkUserId: String = "",
    val nickname: String = "",
    val avatar: String = "",
)
