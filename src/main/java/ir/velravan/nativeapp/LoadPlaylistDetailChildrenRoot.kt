/*
 * Same request as loadPlaylistChildrenRoot, keyed by the playlist id: first page, 100 children,
 * ascending.
 */
package ir.velravan.nativeapp

import org.json.JSONObject

internal suspend fun loadPlaylistDetailChildrenRoot(controller: AppController, id: String): JSONObject = controller.api.listPlaylists(controller.prefs.authToken, parentId = id, pageIndex = 0, limit = 100, order = "asc")
