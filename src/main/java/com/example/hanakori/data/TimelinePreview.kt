/*
 * Describes preview images with a URL template, per-image, per-row and total counts, frame width
 * and height, page count and duration in seconds, where every property has a default so a
 * no-argument instance is possible.
 */
package com.example.hanakori.data

data class TimelinePreview(
    val urlTemplate: String = "",
    val countPerImage: Int = 0,
    val countPerRow: Int = 0,
    val countTotal: Int = 0,
    val frameWidth: Float = 0f,
    val frameHeight: Float = 0f,
    val pageCount: Int = 0,
    val durationSeconds: Double = 0.0,
)
