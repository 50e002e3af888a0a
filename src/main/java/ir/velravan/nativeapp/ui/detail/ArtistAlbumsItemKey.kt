/*
 * Looks up an item's key by its index in the list.
 */
package ir.velravan.nativeapp.ui.detail

internal class ArtistAlbumsItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = key(items[i])
}
