/*
 * Holds reusable composable lambdas for the update flow: a dialog title and button labels. Each is
 * a top-level val, so one lambda instance is reused across recompositions. Its string is read from
 * resources each time it is composed, so it follows the current configuration.
 */
package com.example.hanakori

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

internal val updateDialogTitleText: @Composable () -> Unit = {
    Text(text = stringResource(R.string.update_dialog_title))
}

/**
 * The RowScope receiver lets these labels fill content slots typed RowScope.() -> Unit, such as
 * the content of a Material3 Button.
 */
internal val updateDialogDownloadButtonText: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.update_dialog_download))
}

internal val updateDialogLaterButtonText: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.common_later))
}

internal val updateDownloadingButtonText: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.update_download_downloading))
}

internal val updateInstallButtonText: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.update_install))
}

internal val updateOpenExternalButtonText: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.update_open_external))
}

internal val updateCloseButtonText: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.common_close))
}
