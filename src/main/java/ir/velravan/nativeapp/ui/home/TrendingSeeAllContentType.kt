/*
 * Gives every index a null content type after reading items[i].
 */
package ir.velravan.nativeapp.ui.home

import ir.velravan.nativeapp.data.Song

class TrendingSeeAllContentType(private val items: List<Song>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        items[i]
        return null
    }
}
