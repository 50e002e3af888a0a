/*
 * Turns a list index into a content type by applying contentType to that element.
 */
package ir.velravan.nativeapp.ui.player

class CommentItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
