/*
 * Records a like_music action for the song and returns the API's JSON reply.
 */
package ir.velravan.nativeapp

import ir.velravan.nativeapp.data.Song

import org.json.JSONObject

suspend fun AppController.likeRequest(song: Song): JSONObject {
    return api.createAction(prefs.authToken, song.id, "like_music")
}
