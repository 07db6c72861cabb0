/*
 * Receives the result of loading a timeline preview sprite into an ImageView. Each callback reads
 * the view's tag as a TimelinePreviewFrameSpec and acts only when its imageUrl matches the spec
 * the load was started for. This keeps a late result from an earlier sprite from changing a view
 * that now shows another one. On success it sets the drawable and posts SpriteMatrixRunnable.
 */
package com.example.hanakori

import android.graphics.drawable.Drawable
import android.widget.ImageView
import coil.target.Target

internal class SpriteFrameTarget(
    private val errorImageView: ImageView,
    private val errorSpec: TimelinePreviewFrameSpec,
    private val successImageView: ImageView,
    private val successSpec: TimelinePreviewFrameSpec,
    private val rotationDegrees: Int,
    private val mirrored: Boolean,
    private val upsideDown: Boolean
) : Target {

    /**
     * Clears the preview image if the view still shows this frame's sprite.
     */
    override fun onError(error: Drawable?) {
        val spec = errorImageView.tag as? TimelinePreviewFrameSpec
        // If the tag is not a TimelinePreviewFrameSpec, spec is null here and the comparison is
        // against null.
        if (spec?.imageUrl == errorSpec.imageUrl) {
            errorImageView.setImageDrawable(null)
        }
    }

    /**
     * No placeholder handling.
     */
    override fun onStart(placeholder: Drawable?) {
    }

    /**
     * Applies the loaded sprite frame and posts SpriteMatrixRunnable.
     */
    override fun onSuccess(result: Drawable) {
        val spec = successImageView.tag as? TimelinePreviewFrameSpec
        if (spec != null && spec.imageUrl == successSpec.imageUrl) {
            successImageView.setImageDrawable(result)
            // The runnable gets the view's current tag spec, not successSpec. Posting defers the
            // matrix work until the view's message queue runs it, which is after the drawable has
            // been set.
            successImageView.post(SpriteMatrixRunnable(imageView = successImageView, latestSpec = spec, rotationDegrees = rotationDegrees, mirrored = mirrored, upsideDown = upsideDown))
        }
    }
}
