package ir.velravan.nativeapp

import ir.velravan.nativeapp.data.Song

/**
 * Sends only the song id, with the auth token read from prefs per call.
 */
suspend fun AppController.addSongToPlaylistRequest(playlistId: String, song: Song): Boolean = api.addMusicToPlaylist(prefs.authToken, playlistId, song.id)
