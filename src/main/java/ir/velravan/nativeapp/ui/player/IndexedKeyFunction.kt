package ir.velravan.nativeapp.ui.player

// Adapts an (index, item) key function to an index-only key lookup for itemsIndexed
internal class IndexedKeyFunction(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * The item is looked up by position, so the index must be within items.
     */
    override fun invoke(index: Int): Any =
        key(index, items[index])
}
