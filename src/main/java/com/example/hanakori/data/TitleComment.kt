/*
 * Holds one comment's id, author nickname and avatar, text, and its creation time kept as two
 * separate strings.
 */
package com.example.hanakori.data

data class TitleComment(
    val id: Int = 0,
    val authorNickname: String = "",
    val authorAvatar: String = "",
    val text: String = "",
    val createdAt: String = "",
    val createdLabel: String = "",
)
