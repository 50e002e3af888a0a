package ir.velravan.nativeapp.ui.detail

/**
 * Returns null for any argument, so all items share one content type.
 */
internal object ArtistDetailDefaultContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
