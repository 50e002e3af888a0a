package ir.velravan.nativeapp.ui.podcast

/**
 * Gives null for every item, so all shows share one content type.
 */
internal object ShowCarouselNullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
