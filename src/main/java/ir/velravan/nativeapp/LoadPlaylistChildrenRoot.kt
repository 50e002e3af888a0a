/*
 * Requests the first page of up to 100 child playlists under parentId, in ascending order.
 */
package ir.velravan.nativeapp

import org.json.JSONObject

internal suspend fun loadPlaylistChildrenRoot(controller: AppController, parentId: String): JSONObject = controller.api.listPlaylists(controller.prefs.authToken, parentId = parentId, pageIndex = 0, limit = 100, order = "asc")
