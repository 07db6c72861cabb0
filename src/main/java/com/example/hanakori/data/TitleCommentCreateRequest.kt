/*
 * Carries only the text of a new comment as the body of a create request.
 */
package com.example.hanakori.data

data class TitleCommentCreateRequest(
    val text: String = "",
)
