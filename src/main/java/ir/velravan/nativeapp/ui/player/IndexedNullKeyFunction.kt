package ir.velravan.nativeapp.ui.player

// Default content type for itemsIndexed: always null
internal class IndexedNullKeyFunction(private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Indexing still throws for an out-of-range index, even though the result is discarded.
        items[index]
        return null
    }
}
