package ir.velravan.nativeapp.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import ir.velravan.nativeapp.data.PlaylistItem
import ir.velravan.nativeapp.ui.components.PlaylistMediaCard

// Renders one playlist card of a grouped row; the click handler is remembered per playlist.
class GroupedPlaylistItemsContent(
    private val items: List<PlaylistItem>,
    private val onPlaylistClick: (PlaylistItem) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // Keyed on callback and item, so recomposition reuses the handler until either changes,
        // then builds a fresh one.
        val onClick = remember(onPlaylistClick, item) { GroupedPlaylistClick(onPlaylistClick, item) }
        PlaylistMediaCard(item, onClick)
    }
}
