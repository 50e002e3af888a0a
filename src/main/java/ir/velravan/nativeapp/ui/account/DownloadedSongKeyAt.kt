/*
 * Adapts a per-song key function to an index lookup into items.
 */
package ir.velravan.nativeapp.ui.account

import ir.velravan.nativeapp.data.Song

internal class DownloadedSongKeyAt(
    private val key: (Song) -> Any,
    private val items: List<Song>
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
