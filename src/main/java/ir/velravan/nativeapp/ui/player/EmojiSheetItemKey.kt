package ir.velravan.nativeapp.ui.player

/**
 * Like CommentItemKey, but key also receives the position, so keys may depend on the index.
 */
class EmojiSheetItemKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
