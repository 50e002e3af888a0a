/*
 * Runs loadPlaylistListRequest inside the controller's reconnect wrapper and returns its raw JSON
 * unchanged.
 */
package ir.velravan.nativeapp

import org.json.JSONObject

internal suspend fun loadPlaylistListRoot(controller: AppController, tagId: String, kind: PlaylistListKind): JSONObject = controller.requestWithReconnect { loadPlaylistListRequest(controller, tagId, kind) }
