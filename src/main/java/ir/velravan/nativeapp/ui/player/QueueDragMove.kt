/*
 * Builds the callback for each drag event. It consumes each pointer change and adds its vertical
 * component to the running dragOffset. queueTargetFor then recomputes targetIndex from the list
 * state, the songs, the starting index and the total offset. QueueDragEnd reads the resulting
 * targetIndex on drop.
 */
package ir.velravan.nativeapp.ui.player

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange

import ir.velravan.nativeapp.data.Song

    public fun QueueDragMove(
        index: Int,
        dragOffset: MutableFloatState,
        lazyListState: LazyListState,
        list: List<Song>,
        targetIndex: MutableIntState
    ): (PointerInputChange, Offset) -> Unit {
        return { change: PointerInputChange, dragAmount: Offset ->
            change.consume()
            // Only y accumulates. For example, moves of 12 and then -5 px give an offset of 7 from
            // the start of the drag.
            dragOffset.floatValue = dragOffset.floatValue + dragAmount.y
            targetIndex.intValue = queueTargetFor(
                listState = lazyListState,
                items = list,
                fromIndex = index,
                dragOffset = dragOffset.floatValue
            )
        }
    }
