package ir.velravan.nativeapp.ui.home

// Default item content type: nothing.
object CommentsItemsNullContentType : (Any?) -> Any? {
    /**
     * Ignores its argument, so every item, null included, maps to null.
     */
    override fun invoke(item: Any?): Any? = null
}
