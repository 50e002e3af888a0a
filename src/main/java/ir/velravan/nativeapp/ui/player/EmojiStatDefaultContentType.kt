/*
 * Content-type function that returns null for any element, whatever its value.
 */
package ir.velravan.nativeapp.ui.player

object EmojiStatDefaultContentType : (Any?) -> Nothing? {
    override fun invoke(value: Any?): Nothing? = null
}
