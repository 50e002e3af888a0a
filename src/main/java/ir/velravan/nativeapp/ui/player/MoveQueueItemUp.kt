/*
 * Returns a callback that calls the player's moveQueueItem with this index and offset -1.
 */
package ir.velravan.nativeapp.ui.player

import ir.velravan.nativeapp.AppController

    public fun MoveQueueItemUp(controller: AppController, index: Int): () -> Unit {
        return { controller.player.moveQueueItem(index, -1) }
    }
