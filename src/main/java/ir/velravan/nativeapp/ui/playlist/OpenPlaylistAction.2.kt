package ir.velravan.nativeapp.ui.playlist

import ir.velravan.nativeapp.AppController
import ir.velravan.nativeapp.data.PlaylistItem

/**
 * Click handler that opens the captured item as a playlist.
 */
internal class OpenPlaylistAction(private val controller: AppController, private val item: PlaylistItem) : () -> Unit {
    override fun invoke() {
        // Passes id and title; the middle argument is always true here.
        controller.openPlaylist(item.id, true, item.title)
    }

}
