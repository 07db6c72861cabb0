/*
 * Groups filter entries under a named filter category with its own slug.
 */
package com.example.hanakori.data

data class TitleFilterGroup(
    val name: String = "",
    val slug: String = "",
    val entries: List<TitleFilterEntry> = emptyList()
)
