/*
 * Single playlist-detail call for id with the saved auth token, with no reconnect wrapper of its
 * own.
 */
package ir.velravan.nativeapp

import org.json.JSONObject

internal suspend fun loadPlaylistDetailRawRequest(controller: AppController, id: String): JSONObject = controller.api.playlistDetail(id, controller.prefs.authToken)
