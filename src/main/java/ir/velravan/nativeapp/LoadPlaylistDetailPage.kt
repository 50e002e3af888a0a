/*
 * Lists up to 100 songs in a playlist, with sort field and direction read from the controller at
 * call time.
 */
package ir.velravan.nativeapp

import org.json.JSONObject

internal suspend fun loadPlaylistDetailPage(controller: AppController, id: String): JSONObject = controller.api.listMusics(controller.prefs.authToken, playlistId = id, limit = 100, sortBy = controller.playlistSongsSortBy, order = controller.playlistSongsSortOrder)
