package ir.velravan.nativeapp.ui.offline

/** Default content type of the downloaded list: every item has none. */
object DownloadedItemsDefaultContentType : (Any?) -> Nothing? {
    override fun invoke(o: Any?): Nothing? = null
}
