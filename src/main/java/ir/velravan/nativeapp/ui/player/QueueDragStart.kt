/*
 * Builds the drag-start callback. It ignores the touch position, sets both the dragged and the
 * target index to this item's index and zeroes the offset. As a result, a drop without movement
 * leaves the queue unchanged.
 */
package ir.velravan.nativeapp.ui.player

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.geometry.Offset

    public fun QueueDragStart(
        index: Int,
        draggingIndex: MutableIntState,
        targetIndex: MutableIntState,
        dragOffset: MutableFloatState
    ): (Offset) -> Unit {
        return { _: Offset ->
            draggingIndex.intValue = index
            targetIndex.intValue = index
            dragOffset.floatValue = 0.0f
        }
    }
