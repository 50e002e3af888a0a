package ir.velravan.nativeapp.ui.player

/**
 * Always yields null, yet still fails for an index outside items.
 */
class EmojiSheetItemContentType(
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // The element is still read, so an out-of-range index fails here
        items[index]
        return null
    }
}
