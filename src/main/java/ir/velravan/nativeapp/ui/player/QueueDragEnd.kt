/*
 * Builds the drop callback for a queue drag. It reads the target index set while dragging and
 * moves the item from index to that target. Then it clears the shared drag state.
 */
package ir.velravan.nativeapp.ui.player

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState

import ir.velravan.nativeapp.AppController

    public fun QueueDragEnd(
        index: Int,
        controller: AppController,
        targetIndex: MutableIntState,
        draggingIndex: MutableIntState,
        dragOffset: MutableFloatState
    ): () -> Unit {
        return {
            val target = targetIndex.intValue
            // Only move when the item was dropped on a different valid slot
            if (target >= 0 && target != index) {
                controller.player.moveQueueItemTo(index, target)
            }
            // The reset runs whether or not a move happened. A drop back on the same slot, or with
            // target -1, just ends the drag.
            draggingIndex.intValue = -1
            targetIndex.intValue = -1
            dragOffset.floatValue = 0.0f
        }
    }
