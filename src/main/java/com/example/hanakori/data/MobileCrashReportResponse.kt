/*
 * Holds a crash report upload result; every field defaults to false or empty.
 */
package com.example.hanakori.data

data class MobileCrashReportResponse(
    val success: Boolean = false,
    val duplicate: Boolean = false,
    val reportId: String = "",
    val error: String = "",
)
