/*
 * Maps an index to a content type by reading items[index] and passing it to the given function.
 */
package ir.velravan.nativeapp.ui.playlist

import ir.velravan.nativeapp.data.PlaylistItem

internal class LibraryItemsContentType3(private val contentType: ((item: PlaylistItem) -> Any?), private val items: List<PlaylistItem>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
