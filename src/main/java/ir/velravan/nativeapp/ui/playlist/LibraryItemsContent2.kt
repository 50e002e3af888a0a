/*
 * Renders items[index] through PlaylistPosterCard, handing it an OpenPlaylistAction built from the
 * controller and that item.
 */
package ir.velravan.nativeapp.ui.playlist

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import ir.velravan.nativeapp.AppController
import ir.velravan.nativeapp.data.PlaylistItem

@Composable
internal fun LibraryItemsContent2(items: List<PlaylistItem>, controller: AppController, index: Int) {
        val item = items[index]
        // The remembered action is rebuilt only when the controller or the item at this index
        // changes.
        val onClick = remember(controller, item) { OpenPlaylistAction(controller, item) }
        PlaylistPosterCard(item, onClick)
}
