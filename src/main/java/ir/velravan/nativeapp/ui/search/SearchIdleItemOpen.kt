/*
 * Opens the captured item's playlist when invoked, passing the controller its id, true and its
 * title.
 */
package ir.velravan.nativeapp.ui.search

import ir.velravan.nativeapp.AppController
import ir.velravan.nativeapp.data.PlaylistItem

internal class SearchIdleItemOpen(
        private val controller: AppController,
        private val item: PlaylistItem
) : () -> Unit {
    override fun invoke() {
        controller.openPlaylist(item.id, true, item.title)
    }
}
