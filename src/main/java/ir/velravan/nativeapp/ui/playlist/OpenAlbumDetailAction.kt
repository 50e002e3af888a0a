/*
 * A no-argument callback that, when invoked, asks the controller to open album detail with the
 * captured item's id, title and coverUrl.
 */
package ir.velravan.nativeapp.ui.playlist

import ir.velravan.nativeapp.AppController
import ir.velravan.nativeapp.data.PlaylistItem

internal class OpenAlbumDetailAction(private val controller: AppController, private val item: PlaylistItem) : () -> Unit {
    override fun invoke() {
        controller.openAlbumDetail(item.id, item.title, item.coverUrl)
    }

}
