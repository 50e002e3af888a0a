/*
 * Evicts a song from PlaybackCache, keyed by its audio URL rather than its id.
 */
package ir.velravan.nativeapp

import ir.velravan.nativeapp.data.Song

fun removeCachedSong(song: Song) {
    PlaybackCache.remove(song.audioUrl)
}
