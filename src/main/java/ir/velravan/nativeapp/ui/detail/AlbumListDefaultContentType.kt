package ir.velravan.nativeapp.ui.detail

/**
 * Returns null for any argument, so all items share one content type.
 */
internal object AlbumListDefaultContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
