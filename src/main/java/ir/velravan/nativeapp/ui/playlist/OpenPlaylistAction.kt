/*
 * Click handler that opens the given playlist through the controller, passing the item's id and
 * title and a true flag.
 */
package ir.velravan.nativeapp.ui.playlist

import ir.velravan.nativeapp.AppController
import ir.velravan.nativeapp.data.PlaylistItem

    internal class OpenPlaylistAction(private val controller: AppController, private val item: PlaylistItem) : () -> Unit {
      override operator fun invoke() {
        controller.openPlaylist(item.id, true, item.title)
      }
    }
