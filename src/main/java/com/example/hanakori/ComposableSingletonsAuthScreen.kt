/*
 * Holds the auth screen's reusable composable lambdas, a back-arrow icon and button labels. Each
 * is a top-level val, so it is built once and the same instance is passed on every recomposition.
 */
package com.example.hanakori

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

/**
 * The content description comes from the back string resource, so accessibility services announce
 * this icon.
 */
internal val authBackIcon: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Rounded.ArrowBack, stringResource(R.string.common_back))
}

internal val authRetryButtonText: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.auth_tv_retry))
}

/**
 * Renders the same retry string as authRetryButtonText.
 */
internal val authPairingRetryButtonText: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.auth_tv_retry))
}

internal val authOpenVkButtonText: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.auth_open_vk))
}
