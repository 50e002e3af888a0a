/*
 * Gets an index's content type by passing the item there to contentType.
 */
package ir.velravan.nativeapp.ui.podcast

internal class EpisodeCarouselContentType(
    private val contentType: (item: Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
