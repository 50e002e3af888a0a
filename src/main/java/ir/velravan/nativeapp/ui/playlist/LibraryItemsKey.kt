/*
 * Wraps an item key function so callers can ask for a key by index; indexes outside items throw.
 */
package ir.velravan.nativeapp.ui.playlist

import ir.velravan.nativeapp.data.PlaylistItem

internal class LibraryItemsKey(private val key: (item: PlaylistItem) -> Any, private val items: List<PlaylistItem>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
