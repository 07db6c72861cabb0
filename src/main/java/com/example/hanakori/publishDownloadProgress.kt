package com.example.hanakori

import com.example.hanakori.data.AppUpdateInfo

fun HanakoriViewModel.publishDownloadProgress(
    update: AppUpdateInfo,
    downloadedBytes: Long,
    totalBytes: Long
) {
    setAppUpdateDownloadState(
        AppUpdateDownloadState(
            update = update,
            status = AppUpdateDownloadStatus.Downloading,
            downloadedBytes = downloadedBytes,
            totalBytes = totalBytes
        )
    )
}
