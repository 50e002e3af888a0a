/*
 * Wraps opening an album as a no-argument function. When invoked, it forwards the album's id,
 * title and cover URL to the controller.
 */
package ir.velravan.nativeapp.ui.detail

import ir.velravan.nativeapp.AppController
import ir.velravan.nativeapp.data.PlaylistItem

internal class ArtistDetailAlbumOpenAction(
    private val controller: AppController,
    private val album: PlaylistItem,
) : () -> Unit {
    override fun invoke() {
        controller.openAlbumDetail(album.id, album.title, album.coverUrl)
    }
}
