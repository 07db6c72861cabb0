/*
 * Two modifiers call onDismiss when one pointer's summed drag reaches a threshold distance in any
 * direction. Each handles gestures one at a time. Each follows the pointer that went down first
 * and fires at most once per gesture. The bottom variant only reacts when the first touch lands
 * within bottomAreaHeight of the node's lower edge. Otherwise it sits idle until every pointer
 * lifts. When disabled, the receiver comes back unchanged, so no input handler is installed.
 */
package com.example.hanakori

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

internal fun Modifier.swipeDismissInAnyDirection(
    enabled: Boolean = true,
    threshold: Dp = 48.dp,
    onDismiss: () -> Unit,
): Modifier = if (!enabled) {
    this
} else {
    // The keys restart the handler when the threshold or callback changes, so thresholdPx never
    // goes stale.
    pointerInput(enabled, threshold, onDismiss) {
        val thresholdPx = threshold.toPx()
        awaitEachGesture {
            // With requireUnconsumed set to false, a gesture still starts if a child already
            // consumed the down.
            val down = awaitFirstDown(requireUnconsumed = false)
            var totalDrag = Offset.Zero
            var dismissed = false

            while (true) {
                val event = awaitPointerEvent()
                // The gesture ends once an event carries no changes at all.
                val change = event.changes.firstOrNull { it.id == down.id } ?: event.changes.firstOrNull() ?: break
                if (!change.pressed) break

                totalDrag += change.positionChange()
                // The net vector is measured, so moving 30dp right then 30dp left totals zero. At
                // density 2, 48dp is 96px.
                if (!dismissed && totalDrag.getDistance() >= thresholdPx) {
                    dismissed = true
                    // The loop keeps reading after dismissal until release, so one gesture cannot
                    // dismiss twice.
                    change.consume()
                    onDismiss()
                }
            }
        }
    }
}

internal fun Modifier.swipeDismissFromBottomInAnyDirection(
    enabled: Boolean = true,
    bottomAreaHeight: Dp = 112.dp,
    threshold: Dp = 36.dp,
    onDismiss: () -> Unit,
): Modifier = if (!enabled) {
    this
} else {
    pointerInput(enabled, bottomAreaHeight, threshold, onDismiss) {
        val bottomAreaPx = bottomAreaHeight.toPx()
        val thresholdPx = threshold.toPx()
        awaitEachGesture {
            val down = awaitFirstDown(requireUnconsumed = false)
            // At density 2 with a height of 2000px, 112dp is 224px, so downs at y of 1776 or more
            // qualify.
            val startedNearBottom = down.position.y >= size.height - bottomAreaPx
            if (!startedNearBottom) {
                // Gestures starting above the bottom area are ignored until every pointer is lifted.
                while (true) {
                    val event = awaitPointerEvent()
                    if (event.changes.none { it.pressed }) break
                }
                return@awaitEachGesture
            }

            var totalDrag = Offset.Zero
            var dismissed = false

            while (true) {
                val event = awaitPointerEvent()
                val change = event.changes.firstOrNull { it.id == down.id } ?: event.changes.firstOrNull() ?: break
                if (!change.pressed) break

                totalDrag += change.positionChange()
                if (!dismissed && totalDrag.getDistance() >= thresholdPx) {
                    dismissed = true
                    change.consume()
                    onDismiss()
                }
            }
        }
    }
}
