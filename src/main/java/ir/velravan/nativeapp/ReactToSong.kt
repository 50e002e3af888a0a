package ir.velravan.nativeapp

import ir.velravan.nativeapp.data.Song

import org.json.JSONObject

/**
 * Sends the emoji as a "react_to_music" action tied to the song's id.
 */
internal suspend fun AppController.reactToSong(song: Song, emoji: String): JSONObject {
    return api.createAction(
        token = prefs.authToken,
        musicId = song.id,
        eventAlias = "react_to_music",
        reaction = emoji
    )
}
