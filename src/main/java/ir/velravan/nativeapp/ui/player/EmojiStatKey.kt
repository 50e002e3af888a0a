/*
 * Turns a list index into an item key by applying key to that element.
 */
package ir.velravan.nativeapp.ui.player

class EmojiStatKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
