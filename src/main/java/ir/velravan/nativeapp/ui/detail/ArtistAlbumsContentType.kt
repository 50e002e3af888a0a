/*
 * Turns a per-item content-type function into one looked up by list index.
 */
package ir.velravan.nativeapp.ui.detail

internal class ArtistAlbumsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
