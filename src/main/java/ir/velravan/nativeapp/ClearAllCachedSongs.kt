/*
 * Empties the playback cache without touching any controller state.
 */
package ir.velravan.nativeapp

suspend fun clearAllCachedSongs() {
    PlaybackCache.clearAll()
}
