package ir.velravan.nativeapp.ui.home

// Default item key/content type: nothing.
object GroupedPlaylistItemsNullKey : (Any?) -> Any? {
    /**
     * Every playlist item maps to null, regardless of its value.
     */
    override fun invoke(item: Any?): Any? = null
}
