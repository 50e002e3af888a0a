package ir.velravan.nativeapp.ui.offline

object CachedItemsDefaultKey : (Any?) -> Nothing? {
    /**
     * Returns null for any argument, whether a song or null.
     */
    override fun invoke(o: Any?): Nothing? = null
}
