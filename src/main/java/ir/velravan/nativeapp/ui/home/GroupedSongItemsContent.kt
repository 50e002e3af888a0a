package ir.velravan.nativeapp.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import ir.velravan.nativeapp.data.Song
import ir.velravan.nativeapp.ui.components.SongMediaCard

// Renders one song card of a grouped row; the click handler is remembered per song and row.
class GroupedSongItemsContent(
    private val items: List<Song>,
    private val onSongClick: (Song, List<Song>) -> Unit,
    private val row: GroupedRow
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val song = items[index]
        // Keyed on callback, song and row, so a changed song or row rebuilds the handler instead
        // of keeping a stale one.
        val onClick = remember(onSongClick, song, row) { GroupedSongClick(onSongClick, song, row) }
        SongMediaCard(song, onClick)
    }
}
