/*
 * Describes an app update offer: availability, download file details, display title and body, and
 * whether it is forced.
 */
package com.example.hanakori.data

data class AppUpdateInfo(
    val available: Boolean = false,
    val downloadUrl: String = "",
    val fileName: String = "",
    val fileSizeBytes: Long = 0,
    val fileUpdatedAt: Long = 0,
    val artifactKey: String = "",
    val title: String = "",
    val body: String = "",
    val force: Boolean = false
)
