/*
 * Outcome of posting a title comment; comment stays null unless supplied.
 */
package com.example.hanakori.data

data class CreateTitleCommentResponse(
    val success: Boolean = false,
    val comment: TitleComment? = null,
    val error: String = ""
)
