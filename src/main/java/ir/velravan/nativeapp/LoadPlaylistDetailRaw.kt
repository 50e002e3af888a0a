/*
 * Fetches playlist details through the controller's reconnect wrapper, which runs
 * loadPlaylistDetailRawRequest as its body.
 */
package ir.velravan.nativeapp

import org.json.JSONObject

internal suspend fun loadPlaylistDetailRaw(controller: AppController, id: String): JSONObject = controller.requestWithReconnect { loadPlaylistDetailRawRequest(controller, id) }
