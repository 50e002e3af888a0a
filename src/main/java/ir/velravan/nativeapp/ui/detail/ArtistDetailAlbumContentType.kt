/*
 * Adapts a per-item content-type function into an index-based lookup over items.
 */
package ir.velravan.nativeapp.ui.detail

class ArtistDetailAlbumContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
