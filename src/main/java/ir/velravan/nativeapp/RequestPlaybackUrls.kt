/*
 * Asks the API for a song's playback URLs, using the current auth token.
 */
package ir.velravan.nativeapp

import ir.velravan.nativeapp.data.PlaybackUrls
import ir.velravan.nativeapp.data.Song

internal suspend fun AppController.requestPlaybackUrls(song: Song): PlaybackUrls {
    val songId = song.id
    // The token is read once here, so the call uses the value held at this moment.
    val tokenSnapshot = prefs.authToken
    return api.playMusic(
        id = songId,
        token = tokenSnapshot
    )
}
