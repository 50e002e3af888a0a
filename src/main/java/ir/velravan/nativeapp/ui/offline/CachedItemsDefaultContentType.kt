/*
 * Content-type function that returns null for any item it gets.
 */
package ir.velravan.nativeapp.ui.offline

object CachedItemsDefaultContentType : (Any?) -> Nothing? {
    override fun invoke(o: Any?): Nothing? = null
}
