/*
 * Adapts a per-item content-type lambda into a lookup by index over items.
 */
package ir.velravan.nativeapp.ui.home

class GroupedSongItemsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
