/*
 * Requests at most one child playlist of id, in ascending order; no page index is passed, unlike
 * the root loaders.
 */
package ir.velravan.nativeapp

import org.json.JSONObject

internal suspend fun loadPlaylistDetailProbe(controller: AppController, id: String): JSONObject = controller.api.listPlaylists(controller.prefs.authToken, limit = 1, parentId = id, order = "asc")
