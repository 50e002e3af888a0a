/*
 * Turns a per-item key function into an index-based key lookup.
 */
package ir.velravan.nativeapp.ui.detail

class ArtistDetailAlbumKey(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
