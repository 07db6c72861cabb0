/*
 * Describes one title image by type, URL and sort position.
 */
package com.example.hanakori.data

data class TitleImage(
    val id: Int = 0,
    val type: String = "",
    val url: String = "",
    val vkPhotoId: String = "",
    val sortOrder: Int = 0
)
