package ir.velravan.nativeapp.ui.search

// Default content type for list items: none.
object SearchIdleNoContentType : (Any?) -> Nothing? {
    /**
     * Null for every item puts all items in one content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
