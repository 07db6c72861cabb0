package com.example.hanakori.data

/** Mobile telemetry upload payload. */
data class MobileCrashReportRequest(
    val reportId: String = "",
    val installationId: String = "",
    val kind: String = "",
    val exceptionType: String = "",
    val message: String = "",
    val stackTrace: String = "",
    val breadcrumbs: List<String> = emptyList(),
    val deviceManufacturer: String = "",
    val deviceModel: String = "",
    val androidVersion: String = "",
    val sdkInt: Int = 0,
    val isTv: Boolean = false,
    val appVersionCode: Int = 0,
    val appVersionName: String = "",
    val buildId: String = "",
    val occurredAtMs: Long = 0,
)
