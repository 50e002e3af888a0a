package ir.velravan.nativeapp.ui.home

// Default item key/content type: nothing.
object GroupedSongItemsNullKey : (Any?) -> Any? {
    /**
     * Every song item maps to null, regardless of its value.
     */
    override fun invoke(item: Any?): Any? = null
}
