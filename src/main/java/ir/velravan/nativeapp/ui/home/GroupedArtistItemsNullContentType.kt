package ir.velravan.nativeapp.ui.home

// Default item content type: nothing.
object GroupedArtistItemsNullContentType : (Any?) -> Any? {
    /**
     * Whatever the item, the result is always null.
     */
    override fun invoke(item: Any?): Any? = null
}
