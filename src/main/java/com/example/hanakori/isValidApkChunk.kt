/*
 * Checks whether the first bytes of a downloaded body look like an APK. It refuses empty chunks
 * and text content types, then refuses any body whose first non-whitespace byte opens markup, and
 * finally requires the two signature bytes at the very start.
 */
package com.example.hanakori

// Rejects text responses and leading markup; a valid chunk starts with the ZIP signature "PK".
internal fun isValidApkChunk(buffer: ByteArray, length: Int, contentType: String): Boolean {
    if (length <= 0) return false
    val type = contentType.lowercase()
    // Matching is by substring, so a type with parameters, such as "; charset=utf-8", is still
    // refused.
    if ("text/html" in type || "text/plain" in type) return false
    // Only the first 64 bytes are scanned for leading markup.
    val nonWhitespace = buffer
        .take(length.coerceAtMost(64))
        .dropWhile { byte -> byte == ' '.code.toByte() || byte == '\n'.code.toByte() || byte == '\r'.code.toByte() || byte == '\t'.code.toByte() }
    if (nonWhitespace.isEmpty()) return false
    if (nonWhitespace.first() == '<'.code.toByte()) return false
    // The signature is checked at buffer[0], so whitespace before "PK" still fails.
    return length >= 2 && buffer[0] == 'P'.code.toByte() && buffer[1] == 'K'.code.toByte()
}
