/*
 * Gets the content type for an index by applying the given function to that list item.
 */
package ir.velravan.nativeapp.ui.detail

internal class ArtistDetailRelatedArtistContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
