/*
 * Turns a per-item key function into an index-based key by reading items[index] from the captured
 * list.
 */
package ir.velravan.nativeapp.ui.playlist

import ir.velravan.nativeapp.data.PlaylistItem

internal class LibraryAlbumKey(private val key: (item: PlaylistItem) -> Any, private val items: List<PlaylistItem>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
