/*
 * Four top-level destinations, each pairing a route string with a string-resource label and a
 * rounded Material icon. Entries iterate in declared order: Catalog, Favorites, Profile, Settings.
 */
package com.example.hanakori

import androidx.annotation.StringRes
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Explore
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.ui.graphics.vector.ImageVector

internal enum class RootDestination(
    val route: String,
    @param:StringRes val labelRes: Int,
    val icon: ImageVector,
) {
    Catalog("catalog", R.string.nav_catalog, Icons.Rounded.Explore),
    Favorites("favorites", R.string.nav_favorites, Icons.Rounded.Favorite),
    Profile("profile", R.string.nav_profile, Icons.Rounded.Person),
    Settings("settings", R.string.nav_settings, Icons.Rounded.Settings),
}
