package ir.velravan.nativeapp.ui.playlist

import ir.velravan.nativeapp.AppController
import ir.velravan.nativeapp.data.PlaylistItem

/**
 * Opens one of the user's own playlists; false marks it not public, so its detail offers delete
 * instead of follow.
 */
internal class OpenMyPlaylistAction(private val controller: AppController, private val item: PlaylistItem) : () -> Unit {
    override fun invoke() {
        controller.openPlaylist(item.id, false, item.title)
    }
}
