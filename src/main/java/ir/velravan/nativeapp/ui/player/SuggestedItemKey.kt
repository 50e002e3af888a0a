/*
 * Builds a list key from an index and the item stored there.
 */
package ir.velravan.nativeapp.ui.player

class SuggestedItemKey(
    private val key: (Int, Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
