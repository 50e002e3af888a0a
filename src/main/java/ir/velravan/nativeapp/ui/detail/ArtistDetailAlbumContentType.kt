package ir.velravan.nativeapp.ui.detail

/**
 * Turns a lazy-list index into the content type of the item at that position.
 */
class ArtistDetailAlbumContentType(
    private val contentType: Function1<Any, Any?>,
    private val items: List<Any>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
