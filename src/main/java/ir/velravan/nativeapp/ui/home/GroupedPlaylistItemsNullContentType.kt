package ir.velravan.nativeapp.ui.home

// Default item content type: nothing.
object GroupedPlaylistItemsNullContentType : (Any?) -> Any? {
    /**
     * Every playlist item maps to null, regardless of its value.
     */
    override fun invoke(item: Any?): Any? = null
}
