/*
 * Renders one lazy-list slot by taking the artist at index i and showing it as an ArtistMediaCard
 * whose click reports that artist.
 */
package ir.velravan.nativeapp.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import ir.velravan.nativeapp.data.ArtistItem
import ir.velravan.nativeapp.ui.components.ArtistMediaCard

/** Lazy list item body for the grouped section's [ArtistItem]s. */
@Composable
internal fun LazyItemScope.GroupedArtistItemsContent(
    items: List<ArtistItem>,
    onArtistClick: (ArtistItem) -> Unit,
    i: Int,
) {
    val item = items[i]
    // Keyed on both the callback and the item, so recomposition reuses one lambda until either
    // changes.
    val onClick = remember(onArtistClick, item) { { onArtistClick(item) } }
    ArtistMediaCard(artist = item, onClick = onClick)
}
