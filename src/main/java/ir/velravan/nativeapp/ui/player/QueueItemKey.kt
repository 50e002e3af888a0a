/*
 * Adapts a key function that takes an index and a song into an index-only key lambda for the lazy
 * list, looking the song up in items.
 */
package ir.velravan.nativeapp.ui.player

import ir.velravan.nativeapp.data.Song

    class QueueItemKey(private val key: (Int, Song) -> Any, private val items: List<Song>) : (Int) -> Any {
        public override fun invoke(index: Int): Any {
            return key(index, items[index])
        }
    }
