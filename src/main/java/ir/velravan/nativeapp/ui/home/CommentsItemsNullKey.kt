package ir.velravan.nativeapp.ui.home

// Default item key/content type: nothing.
object CommentsItemsNullKey : (Any?) -> Any? {
    /**
     * Ignores its argument, so every item, null included, maps to null.
     */
    override fun invoke(item: Any?): Any? = null
}
