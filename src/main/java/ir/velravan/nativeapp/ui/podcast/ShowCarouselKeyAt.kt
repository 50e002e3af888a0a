/*
 * Turns a per-item key lambda into a key lookup by index.
 */
package ir.velravan.nativeapp.ui.podcast

internal class ShowCarouselKeyAt(
    private val userKey: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = userKey(items[index])
}
