package ir.velravan.nativeapp.ui.playlist

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import ir.velravan.nativeapp.AppController
import ir.velravan.nativeapp.data.PlaylistItem

internal class LibraryItemsContent(private val items: List<PlaylistItem>, private val controller: AppController) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // Keyed on controller and item, so the action is rebuilt only when either changes.
        val onClick = remember(controller, item) { OpenPlaylistAction(controller, item) }
        // Every entry renders as a poster card that opens a playlist.
        PlaylistPosterCard(item, onClick)
    }

}
