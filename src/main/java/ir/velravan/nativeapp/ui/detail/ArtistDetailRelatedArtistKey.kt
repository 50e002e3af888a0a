/*
 * Gets the key for an index by applying the key function to that list item.
 */
package ir.velravan.nativeapp.ui.detail

internal class ArtistDetailRelatedArtistKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
