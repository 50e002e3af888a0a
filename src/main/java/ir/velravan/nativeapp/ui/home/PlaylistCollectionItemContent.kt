/*
 * Renders the playlist at index i as a PlaylistMediaCard and forwards its click to onClick with
 * that playlist.
 */
package ir.velravan.nativeapp.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import ir.velravan.nativeapp.data.PlaylistItem
import ir.velravan.nativeapp.ui.components.PlaylistMediaCard

/** Lazy list item body for the playlist collection's [PlaylistItem]s. */
@Composable
internal fun LazyItemScope.PlaylistCollectionItemContent(
    items: List<PlaylistItem>,
    onClick: (PlaylistItem) -> Unit,
    i: Int,
) {
    val item = items[i]
    // remember keys on both onClick and item, so a new lambda is built only when the callback or
    // this slot's item changes.
    val onItemClick = remember(onClick, item) { { onClick(item) } }
    PlaylistMediaCard(item = item, onClick = onItemClick)
}
