/*
 * Shows the playlist item at index as a poster card, with an OpenPlaylistAction for that item as
 * its click handler.
 */
package ir.velravan.nativeapp.ui.playlist

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import ir.velravan.nativeapp.AppController
import ir.velravan.nativeapp.data.PlaylistItem

@Composable
internal fun LibraryItemsContent(items: List<PlaylistItem>, controller: AppController, index: Int) {
        val item = items[index]
        // Keyed on controller and item, so recompositions reuse one action until either changes.
        val onClick = remember(controller, item) { OpenPlaylistAction(controller, item) }
        PlaylistPosterCard(item, onClick)
}
