/*
 * Queued with View.post after a sprite drawable is set. When the view's message queue runs it, it
 * calls applyTimelinePreviewSpriteMatrix with the stored view, spec, rotation and flip flags.
 */
package com.example.hanakori

import android.widget.ImageView

internal class SpriteMatrixRunnable(
    private val imageView: ImageView,
    private val latestSpec: TimelinePreviewFrameSpec,
    private val rotationDegrees: Int,
    private val mirrored: Boolean,
    private val upsideDown: Boolean
) : Runnable {

    /**
     * Defers sprite-matrix transform application to view post callback.
     */
    override fun run() {
        applyTimelinePreviewSpriteMatrix(imageView, latestSpec, rotationDegrees, mirrored, upsideDown)
    }
}
