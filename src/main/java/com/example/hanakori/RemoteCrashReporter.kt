package com.example.hanakori

private val CRASH_SECRET_RE =
    Regex("(?i)\\b(access_token|authorization|code|cookie|nonce|password|request_id|secret|session|token)(\\s*[=:]\\s*)([^,\\s;&]+)")
private val CRASH_QUERY_SECRET_RE =
    Regex("(?i)([?&](?:access_token|authorization|code|cookie|nonce|password|request_id|secret|session|token)=)[^&#\\s]*")

/**
 * Masks secret values in URL queries and in key=value or key: value pairs. Removes NULs, then
 * truncates; a negative maxLength gives an empty string.
 */
fun sanitizeCrashText(value: String, maxLength: Int): String {
    val sanitized = value
        .replace(CRASH_QUERY_SECRET_RE) { "${it.groupValues[1]}<redacted>" }
        .replace(CRASH_SECRET_RE) { "${it.groupValues[1]}${it.groupValues[2]}<redacted>" }
        .replace("\u0000", "")
    return sanitized.take(maxLength.coerceAtLeast(0))
}
