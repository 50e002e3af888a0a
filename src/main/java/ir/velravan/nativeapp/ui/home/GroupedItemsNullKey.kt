package ir.velravan.nativeapp.ui.home

// Default item key/content type: nothing.
object GroupedItemsNullKey : (Any?) -> Any? {
    /**
     * Whatever the item, the result is always null.
     */
    override fun invoke(item: Any?): Any? = null
}
