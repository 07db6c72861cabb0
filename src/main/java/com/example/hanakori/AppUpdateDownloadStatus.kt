/*
 * Lifecycle stages of an app update download, ending in install-ready or failed.
 */
package com.example.hanakori

enum class AppUpdateDownloadStatus {
    Idle,
    Downloading,
    ReadyToInstall,
    Failed
}
