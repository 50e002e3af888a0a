package ir.velravan.nativeapp.ui.player

/**
 * LazyColumn item key for the lyric lines, built from an index-and-item key
 * function.
 */
class LyricsItemKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /** LazyColumn hands us the index; the supplied key fn gets both the index
     *  and the item at that index. */
    override fun invoke(index: Int): Any {
        // LazyColumn needs distinct keys, and index must lie within items.
        return key(index, items[index])
    }
}
