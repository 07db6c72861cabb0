/*
 * Holds one filter option as a display name and slug pair.
 */
package com.example.hanakori.data

data class TitleFilterEntry(
    val name: String = "",
    val slug: String = ""
)
