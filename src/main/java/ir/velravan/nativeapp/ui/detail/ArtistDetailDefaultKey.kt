package ir.velravan.nativeapp.ui.detail

/**
 * Returns null for any argument, so no item gets its own key.
 */
internal object ArtistDetailDefaultKey : (Any?) -> Any? {
    override fun invoke(index: Any?): Any? = null
}
