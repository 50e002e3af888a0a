/*
 * Posts a "react_to_music" action that attaches an emoji to a song.
 */
package ir.velravan.nativeapp

import ir.velravan.nativeapp.data.Song

import org.json.JSONObject

internal suspend fun AppController.reactToSongRequest(song: Song, emoji: String): JSONObject {
    // The server's JSON reply is returned unchanged for the caller to read.
    return api.createAction(
        token = prefs.authToken,
        musicId = song.id,
        type = "react_to_music",
        emoji = emoji
    )
}
