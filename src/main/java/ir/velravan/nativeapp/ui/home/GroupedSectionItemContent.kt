package ir.velravan.nativeapp.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import ir.velravan.nativeapp.data.ArtistItem
import ir.velravan.nativeapp.ui.components.ArtistMediaCard

/** Lazy list item body for the grouped section's [ArtistItem]s. */
private class GroupedSectionItemContent(
    private val items: List<ArtistItem>,
    private val onArtistClick: (ArtistItem) -> Unit,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        val item = items[i]
        // Keyed on both the callback and the item, so one click lambda is kept across
        // recompositions until either of them changes.
        val onClick = remember(onArtistClick, item) { { onArtistClick(item) } }
        ArtistMediaCard(item = item, onClick = onClick)
    }
}
