package ir.velravan.nativeapp

/**
 * Separate from clearAllCachedSongs, which empties PlaybackCache instead.
 */
suspend fun AppController.clearAllDownloads() = downloads.clearAll()
