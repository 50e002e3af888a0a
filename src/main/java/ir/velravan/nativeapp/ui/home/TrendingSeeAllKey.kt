/*
 * Builds a lazy-list key for each index by passing the index and its song to key.
 */
package ir.velravan.nativeapp.ui.home

import ir.velravan.nativeapp.data.Song

class TrendingSeeAllKey(private val key: (Int, Song) -> Any, private val items: List<Song>) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(i, items[i])
}
