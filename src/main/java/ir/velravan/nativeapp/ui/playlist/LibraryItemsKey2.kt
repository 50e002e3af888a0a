/*
 * Gives the key for a position by applying the item key function to items[index] of the captured
 * list.
 */
package ir.velravan.nativeapp.ui.playlist

import ir.velravan.nativeapp.data.PlaylistItem

internal class LibraryItemsKey2(private val key: (item: PlaylistItem) -> Any, private val items: List<PlaylistItem>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
