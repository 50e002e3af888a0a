/*
 * Content-type function that returns null for every queue index, so all rows share one content
 * type. Indexing items still throws for an out-of-range index.
 */
package ir.velravan.nativeapp.ui.player

import ir.velravan.nativeapp.data.Song

    class QueueItemContentType(private val items: List<Song>) : (Int) -> Any? {
        public override fun invoke(index: Int): Any? {
            items[index]
            return null
        }
    }
