/*
 * Builds one row of the player's queue list. It takes the song at the given index and marks it
 * current when that index equals the player's current index. It then passes play, remove, move-up,
 * move-down and drag handlers to QueueRow. The dragging index, drag offset and target index are
 * state holders shared by every row, so only the row whose index equals the dragging index is
 * shifted by the offset.
 */
package ir.velravan.nativeapp.ui.player

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import ir.velravan.nativeapp.AppController
import ir.velravan.nativeapp.data.Song

class PlayerScreenQueueItem(
    private val items: List<Song>,
    private val controller: AppController,
    private val queue: List<Song>,
    private val listState: LazyListState,
    private val draggingIndex: MutableIntState,
    private val dragOffset: MutableFloatState,
    private val targetIndex: MutableIntState,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val song = items[index]
        val isCurrent = index == controller.player.currentIndex
        val onPlay = remember(controller, index) { PlayQueueItem(controller, index) }
        val onRemove = remember(controller, index) { RemoveQueueItem(controller, index) }
        val onMoveUp = remember(controller, index) { MoveQueueItemUp(controller, index) }
        val onMoveDown = remember(controller, index) { MoveQueueItemDown(controller, index) }
        val isDragging = draggingIndex.value == index
        val offset = if (isDragging) dragOffset.value else 0f
        // Rebuilt only when the controller, index, list state or queue changes; the shared drag
        // state holders are passed in but are not keys.
        val dragHandler = remember(
            controller, index, listState, queue,
        ) {
            QueueItemDragGesture(index, draggingIndex, targetIndex, dragOffset, controller, listState, queue)
        }
        QueueRow(
            song, isCurrent, onPlay, onRemove, onMoveUp, onMoveDown,
            isDragging, offset,
            modifier = Modifier.pointerInput(index, queue.size, dragHandler),
        )
        Spacer(Modifier.height(6.dp))
    }
}
