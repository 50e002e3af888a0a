/*
 * Renders the song at index i as a SongMediaCard whose click reports that song. An index outside
 * items throws.
 */
package ir.velravan.nativeapp.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import ir.velravan.nativeapp.data.Song
import ir.velravan.nativeapp.ui.components.SongMediaCard

/** Lazy list item body for the plain collection's [Song]s. */
@Composable
internal fun LazyItemScope.PlainCollectionItemContent(
    items: List<Song>,
    onClick: (Song) -> Unit,
    i: Int,
) {
    val song = items[i]
    // Keyed on the callback and the song, so the lambda survives recomposition until either
    // changes.
    val onSongClick = remember(onClick, song) { { onClick(song) } }
    SongMediaCard(song = song, onClick = onSongClick)
}
