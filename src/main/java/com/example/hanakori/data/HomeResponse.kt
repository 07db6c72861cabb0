/*
 * Holds the home page brand and its sections, both defaulting empty.
 */
package com.example.hanakori.data

data class HomeResponse(
    val brand: String = "",
    val sections: List<HomeSection> = emptyList()
)
