/*
 * Gets an index's key by passing the item there to key.
 */
package ir.velravan.nativeapp.ui.podcast

internal class EpisodeCarouselItemKey(
    private val key: (item: Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
