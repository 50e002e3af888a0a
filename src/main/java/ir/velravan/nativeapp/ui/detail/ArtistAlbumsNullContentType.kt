/*
 * A content-type function that ignores its argument and always returns null.
 */
package ir.velravan.nativeapp.ui.detail

internal object ArtistAlbumsNullContentType : (Any?) -> Nothing? {
    override fun invoke(o: Any?): Nothing? = null
}
