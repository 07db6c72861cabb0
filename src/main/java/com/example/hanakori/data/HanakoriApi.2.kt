package com.example.hanakori.data

/**
 * Trims first, so " api " becomes "api/"; input already ending in "/" is only trimmed.
 */
fun String.ensureTrailingSlash(): String = trim().let { if (it.endsWith("/")) it else "$it/" }
