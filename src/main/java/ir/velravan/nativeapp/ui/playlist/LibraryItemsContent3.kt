/*
 * Looks up the item at index and draws its poster card, clicking through an OpenPlaylistAction for
 * that item.
 */
package ir.velravan.nativeapp.ui.playlist

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import ir.velravan.nativeapp.AppController
import ir.velravan.nativeapp.data.PlaylistItem

@Composable
internal fun LibraryItemsContent3(items: List<PlaylistItem>, controller: AppController, index: Int) {
        val item = items[index]
        // Remembering with both keys keeps the same action instance across recompositions while
        // neither input changes.
        val onClick = remember(controller, item) { OpenPlaylistAction(controller, item) }
        PlaylistPosterCard(item, onClick)
}
