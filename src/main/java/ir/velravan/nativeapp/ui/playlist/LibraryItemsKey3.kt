/*
 * Index-to-key adapter: reads items[index] and returns whatever the item key function gives for
 * it.
 */
package ir.velravan.nativeapp.ui.playlist

import ir.velravan.nativeapp.data.PlaylistItem

internal class LibraryItemsKey3(private val key: (item: PlaylistItem) -> Any, private val items: List<PlaylistItem>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
