/*
 * Wires four drag callbacks into a pointer-input handler that starts a drag only after a long
 * press. Start, move, end and cancel share the same draggingIndex, targetIndex and dragOffset
 * states. Start seeds them with index, and each move updates the offset and the target. End and
 * cancel reset them to -1, -1 and 0, and end first moves the queue item if the target changed.
 */
package ir.velravan.nativeapp.ui.player

import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.input.pointer.PointerInputEventHandler

import ir.velravan.nativeapp.AppController
import ir.velravan.nativeapp.data.Song

    public fun QueueItemDragGesture(
        index: Int,
        draggingIndex: MutableIntState,
        targetIndex: MutableIntState,
        dragOffset: MutableFloatState,
        controller: AppController,
        lazyListState: LazyListState,
        list: List<Song>
    ): PointerInputEventHandler {
        // The callbacks capture index, list and the states as they are when this function is
        // called.
        return PointerInputEventHandler {
            detectDragGesturesAfterLongPress(
                onDragStart = QueueDragStart(index, draggingIndex, targetIndex, dragOffset),
                onDrag = QueueDragMove(index, dragOffset, lazyListState, list, targetIndex),
                onDragEnd = QueueDragEnd(index, controller, targetIndex, draggingIndex, dragOffset),
                onDragCancel = QueueDragCancel(draggingIndex, targetIndex, dragOffset)
            )
        }
    }
