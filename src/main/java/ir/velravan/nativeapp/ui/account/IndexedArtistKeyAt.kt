/*
 * Turns an index into an artist key by passing both the index and items[index] to key.
 */
package ir.velravan.nativeapp.ui.account

import ir.velravan.nativeapp.data.ArtistItem

private class IndexedArtistKeyAt(
    private val key: (Int, ArtistItem) -> Any,
    private val items: List<ArtistItem>
) : (Int) -> Any {
    override fun invoke(index: Int) = key(index, items[index])
}
