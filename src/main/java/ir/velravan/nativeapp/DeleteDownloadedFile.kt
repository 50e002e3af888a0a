/*
 * Removes the stored download for a song, looked up by its id.
 */
package ir.velravan.nativeapp

import ir.velravan.nativeapp.data.Song

internal fun AppController.deleteDownloadedFile(song: Song) = downloads.delete(song.id)
