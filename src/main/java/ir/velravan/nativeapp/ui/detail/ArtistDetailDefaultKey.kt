package ir.velravan.nativeapp.ui.detail

// No key for any item
/**
 * Returns null for any argument, so no item gets its own key.
 */
internal object ArtistDetailDefaultKey : (Any?) -> Any? {
    override fun invoke(index: Any?): Any? = null
}
