/*
 * Shows one related artist as an ArtistMediaCard picked from items by index, so index must be
 * below items.size. Clicking runs an ArtistDetailArtistOpenAction, which is remembered per
 * controller and artist so it is not rebuilt on each recomposition.
 */
package ir.velravan.nativeapp.ui.detail

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import ir.velravan.nativeapp.AppController
import ir.velravan.nativeapp.data.ArtistItem
import ir.velravan.nativeapp.ui.components.ArtistMediaCard

@Composable
internal fun ArtistDetailArtistCell(
    items: List<ArtistItem>,
    controller: AppController,
    index: Int,
) {
        val artist = items[index]
        ArtistMediaCard(
            artist = artist,
            onClick = remember(controller, artist) {
                ArtistDetailArtistOpenAction(
                    controller,
                    artist,
                )
            },
        )
}
