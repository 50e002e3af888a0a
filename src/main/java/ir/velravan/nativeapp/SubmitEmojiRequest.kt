/*
 * Sends a react_to_music action with the emoji for the song's id and returns the API's JSON reply.
 */
package ir.velravan.nativeapp

import ir.velravan.nativeapp.data.Song
import org.json.JSONObject

internal class SubmitEmojiRequest(
    private val controller: AppController,
    private val song: Song,
    private val emoji: String,
) {
    suspend operator fun invoke(): JSONObject =
        controller.api.createAction(controller.prefs.authToken, song.id, "react_to_music", emoji)
}
