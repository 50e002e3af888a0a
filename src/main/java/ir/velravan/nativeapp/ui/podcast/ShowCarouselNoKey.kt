package ir.velravan.nativeapp.ui.podcast

/**
 * Gives null for every item, so no custom key is set.
 */
internal object ShowCarouselNoKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
