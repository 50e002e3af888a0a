/*
 * Builds each index's lazy-list key from the index and the item at it.
 */
package ir.velravan.nativeapp.ui.podcast

internal class CategorySectionItemKey(
    private val key: (index: Int, item: Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
