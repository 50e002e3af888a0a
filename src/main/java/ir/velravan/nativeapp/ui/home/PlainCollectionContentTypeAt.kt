package ir.velravan.nativeapp.ui.home

import ir.velravan.nativeapp.data.Song

/** Looks up the plain collection item content type by index. */
internal class PlainCollectionContentTypeAt(
    private val contentType: (Song) -> Any?,
    private val items: List<Song>,
) : (Int) -> Any? {
    /**
     * Songs returning equal types can reuse each other's composed slots.
     */
    override fun invoke(i: Int): Any? = contentType(items[i])
}
