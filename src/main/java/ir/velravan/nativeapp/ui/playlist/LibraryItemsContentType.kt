/*
 * Lets a per-item content-type function be queried by position, by applying it to items[index].
 */
package ir.velravan.nativeapp.ui.playlist

import ir.velravan.nativeapp.data.PlaylistItem

internal class LibraryItemsContentType(private val contentType: ((item: PlaylistItem) -> Any?), private val items: List<PlaylistItem>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
