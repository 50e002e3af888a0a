/*
 * Maps a row index to a key by applying key to that song.
 */
package ir.velravan.nativeapp.ui.offline

import ir.velravan.nativeapp.data.Song

class CachedItemsKey(
    private val key: (Any?) -> Any,
    private val items: List<Song>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any =
        key(items[index])
}
