/*
 * Builds the drag-cancel callback, which resets the shared drag state. A value of -1 in both
 * indices means no drag and no target, and the offset returns to 0.
 */
package ir.velravan.nativeapp.ui.player

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState

    public fun QueueDragCancel(
        draggingIndex: MutableIntState,
        targetIndex: MutableIntState,
        dragOffset: MutableFloatState
    ): () -> Unit {
        return {
            draggingIndex.intValue = -1
            targetIndex.intValue = -1
            dragOffset.floatValue = 0.0f
        }
    }
