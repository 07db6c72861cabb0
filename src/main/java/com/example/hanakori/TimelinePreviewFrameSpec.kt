/*
 * Value type giving an image URL, a grid cell and an aspect ratio.
 */
package com.example.hanakori

internal data class TimelinePreviewFrameSpec(
    val imageUrl: String,
    val columnIndex: Int,
    val rowIndex: Int,
    val columns: Int,
    val rows: Int,
    val aspectRatio: Float,
)
