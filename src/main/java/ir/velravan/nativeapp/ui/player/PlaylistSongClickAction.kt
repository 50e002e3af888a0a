/*
 * Click handler that asks the controller to add the song to the playlist, identified by its id,
 * and then calls onDismiss.
 */
package ir.velravan.nativeapp.ui.player

import ir.velravan.nativeapp.AppController
import ir.velravan.nativeapp.data.PlaylistItem
import ir.velravan.nativeapp.data.Song

internal class PlaylistSongClickAction(
    private val controller: AppController,
    private val playlist: PlaylistItem,
    private val song: Song,
    private val onDismiss: () -> Unit
) : () -> Unit {
    override fun invoke() {
        controller.addSongToPlaylist(playlist.id, song)
        onDismiss()
    }
}
