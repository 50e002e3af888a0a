/*
 * Binds one artist to a click callback, so invoking it forwards that fixed artist.
 */
package ir.velravan.nativeapp.ui.home

import ir.velravan.nativeapp.data.ArtistItem

internal class GroupedArtistClick(
    private val onArtistClick: (ArtistItem) -> Unit,
    private val artist: ArtistItem
) : () -> Unit {
    override fun invoke() {
        onArtistClick(artist)
    }
}
