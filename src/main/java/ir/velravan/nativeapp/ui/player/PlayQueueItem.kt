/*
 * Returns a callback that starts playback at the given queue index.
 */
package ir.velravan.nativeapp.ui.player

import ir.velravan.nativeapp.AppController

    public fun PlayQueueItem(controller: AppController, index: Int): () -> Unit {
        return { controller.player.playAtIndex(index) }
    }
