/*
 * Turns a list index into the content type of the item at that index.
 */
package ir.velravan.nativeapp.ui.search

class SearchIdleItemContentType(
        private val contentType: (Any?) -> Any?,
        private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
