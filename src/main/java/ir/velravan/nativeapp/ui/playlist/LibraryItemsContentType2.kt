/*
 * Adapts an item-based content-type function to an index-based one over the captured items list.
 */
package ir.velravan.nativeapp.ui.playlist

import ir.velravan.nativeapp.data.PlaylistItem

internal class LibraryItemsContentType2(private val contentType: ((item: PlaylistItem) -> Any?), private val items: List<PlaylistItem>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
