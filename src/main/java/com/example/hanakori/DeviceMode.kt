/*
 * Decides whether the app runs on a TV-like device. The Context extension reads the UI mode and
 * three package manager features, then passes them to a pure function that ORs them. The
 * composable caches the answer per Context.
 */
package com.example.hanakori

import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

@Composable
fun rememberIsTelevision(): Boolean {
    val context = LocalContext.current
    // The check is recomputed only when the Context changes, not on every recomposition.
    return remember(context) { context.isTelevisionDevice() }
}

fun Context.isTelevisionDevice(): Boolean {
    val uiMode = resources.configuration.uiMode
    // The mask keeps only the device-type bits of uiMode, dropping the night-mode bits.
    val isTelevisionUi = (uiMode and Configuration.UI_MODE_TYPE_MASK) ==
        Configuration.UI_MODE_TYPE_TELEVISION
    val hasLeanback = packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
    val hasTelevisionHardware = packageManager.hasSystemFeature(PackageManager.FEATURE_TELEVISION)
    val hasTouchscreen = packageManager.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN)

    return isTelevisionDevice(
        isTelevisionUi = isTelevisionUi,
        hasLeanback = hasLeanback,
        hasTelevisionHardware = hasTelevisionHardware,
        hasTouchscreen = hasTouchscreen
    )
}

fun isTelevisionDevice(
    isTelevisionUi: Boolean,
    hasLeanback: Boolean,
    hasTelevisionHardware: Boolean,
    hasTouchscreen: Boolean
): Boolean {
    // Any single signal is enough, so a device with no touchscreen counts as a TV even without any
    // TV feature.
    return isTelevisionUi ||
        hasLeanback ||
        hasTelevisionHardware ||
        !hasTouchscreen
}
