/*
 * Returns a callback that asks the player to remove the queue entry at index.
 */
package ir.velravan.nativeapp.ui.player

import ir.velravan.nativeapp.AppController

    public fun RemoveQueueItem(controller: AppController, index: Int): () -> Unit {
        return { controller.player.removeFromQueue(index) }
    }
