/*
 * Adapts a per-item content-type lambda into a lookup by index over items.
 */
package ir.velravan.nativeapp.ui.podcast

internal class ShowCarouselContentTypeAt(
    private val userContentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = userContentType(items[index])
}
