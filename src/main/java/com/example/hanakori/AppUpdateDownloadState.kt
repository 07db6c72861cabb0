/*
 * Immutable snapshot of one app update download: its status, byte counts, the local file Uri and
 * an error text.
 */
package com.example.hanakori

import android.net.Uri
import com.example.hanakori.data.AppUpdateInfo

data class AppUpdateDownloadState(
    val update: AppUpdateInfo? = null,
    val status: AppUpdateDownloadStatus = AppUpdateDownloadStatus.Idle,
    val bytesDownloaded: Long = 0L,
    val totalBytes: Long = 0L,
    val localUri: Uri? = null,
    val errorMessage: String = ""
) {
    /**
     * This is 0 when the total is not positive. For example, 50 of 200 bytes gives 0.25, and an
     * overshoot is clamped to 1.
     */
    val progressFraction: Float
        get() = if (totalBytes > 0L) {
            (bytesDownloaded.toFloat() / totalBytes.toFloat()).coerceIn(0f, 1f)
        } else {
            0f
        }
}
