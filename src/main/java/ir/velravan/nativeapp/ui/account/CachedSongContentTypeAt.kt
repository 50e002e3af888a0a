/*
 * Adapts a per-song content-type function to an index lookup into items; an out-of-range index
 * throws.
 */
package ir.velravan.nativeapp.ui.account

import ir.velravan.nativeapp.data.Song

internal class CachedSongContentTypeAt(
    private val contentType: (Song) -> Any?,
    private val items: List<Song>
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
