/*
 * Builds lazy-list item keys by passing each index and its item to key.
 */
package ir.velravan.nativeapp.ui.player

internal class PlaylistItemKeyProvider(
    private val key: (Int, Any?) -> Any,
    private val items: List<out Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
