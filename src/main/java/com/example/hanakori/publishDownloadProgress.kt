/*
 * Replaces the ViewModel's update download state with a Downloading snapshot of the byte counts;
 * downloadAppUpdate calls it on the main thread.
 */
package com.example.hanakori

import com.example.hanakori.data.AppUpdateInfo

fun HanakoriViewModel.publishDownloadProgress(
    update: AppUpdateInfo,
    downloadedBytes: Long,
    totalBytes: Long
) {
    appUpdateDownloadState = AppUpdateDownloadState(
        update = update,
        status = AppUpdateDownloadStatus.Downloading,
        bytesDownloaded = downloadedBytes,
        totalBytes = totalBytes
    )
}
