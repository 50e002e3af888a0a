/*
 * Maps a row index to a content type by applying contentType to that song.
 */
package ir.velravan.nativeapp.ui.offline

import ir.velravan.nativeapp.data.Song

class DownloadedItemsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Song>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? =
        contentType(items[index])
}
