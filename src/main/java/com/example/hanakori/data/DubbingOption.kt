/*
 * Value holder for one dubbing choice of a title; every field has a default, so partial
 * construction works.
 */
package com.example.hanakori.data

data class DubbingOption(
    val id: Int = 0,
    val titleId: Int = 0,
    val name: String = "",
    val slug: String = "",
    val filterValueId: Int = 0,
    val filterValueSlug: String = "",
    val sortOrder: Int = 0,
    val isDefault: Boolean = false,
    val isActive: Boolean = true,
    val episodeCount: Int = 0
)
