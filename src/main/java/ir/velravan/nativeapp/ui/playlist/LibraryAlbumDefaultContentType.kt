package ir.velravan.nativeapp.ui.playlist

// Default content type for lazy list items: no type
internal object LibraryAlbumDefaultContentType : (Any?) -> Any? {
    /**
     * Null for every item, so all items share one content type.
     */
    override fun invoke(item: Any?): Any? = null
}
