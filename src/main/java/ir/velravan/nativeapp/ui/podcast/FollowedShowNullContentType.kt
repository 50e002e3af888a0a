package ir.velravan.nativeapp.ui.podcast

// Default content type for followed show items: always null.
object FollowedShowNullContentType : (Any?) -> Nothing? {
    /**
     * Returns null for every item, so all followed shows share one content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
