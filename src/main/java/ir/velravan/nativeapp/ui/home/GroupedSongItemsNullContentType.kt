package ir.velravan.nativeapp.ui.home

// Default item content type: nothing.
object GroupedSongItemsNullContentType : (Any?) -> Any? {
    /**
     * Every song item maps to null, regardless of its value.
     */
    override fun invoke(item: Any?): Any? = null
}
